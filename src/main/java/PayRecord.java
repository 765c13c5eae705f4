/*
 * Keeps payment bookkeeping for an item purchase. The constructor reads a state string from the
 * bundled resource /w.w. queryPaymentWithFallback asks the payment channel, retries once, and
 * records an outcome code in the record store "payRecode". The channel id, product code and the
 * outcome codes 101 and 102 are fixed by the constructor. The outcome is a single int kept in
 * record 1, read by readStoredCode and written by storeCode.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.rms.InvalidRecordIDException;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;
import javax.microedition.rms.RecordStoreNotOpenException;

public final class PayRecord
{
    public String channelId;
    public String productCode;
    public int firstErrorCode;
    public int secondErrorCode;
    private String storedId;
    private String storedState;
    private static String gameTitle;

    static
    {
        String push[] = new String[]{
            "\u539f\u56e0\u53ef\u80fd\u5982\u4e0b:", "\u5e76\u975e\u4e2d\u56fd\u79fb\u52a8\u7528\u6237", 
            "\u7535\u8bdd\u5361\u5df2\u7ecf\u8fc7\u671f", "\u4f59\u989d\u4e0d\u8db3", 
            "\u4fe1\u53f7\u4e0d\u8db3", "\u5176\u5b83"
        };
        PayRecord.gameTitle = "\u9b54\u6cd5\u6ce2\u52a8\u62f3";
        new StringBuffer().append("\u5982\u679c\u6309\u652f\u4ed8\u540e,\u76f4\u63a5\u8f6c\u5230\u7528\u6237\u53d6\u6d88\u9875\u9762,\u8bf7\u6309\u4e0b\u9762\u6b65\u9aa4\u8bbe\u7f6e:^\u5b8c\u5168\u9000\u51fa\u6e38\u620f,\u7136\u540e\u6e38\u620f->").append(PayRecord.gameTitle).append("->\u53f3\u8f6f\u952e\u66f4\u591a->\u6743\u9650->\u4fe1\u606f\u529f\u80fd->\u9009\u62e9'\u6bcf\u6b21\u8be2\u95ee',").append("\u518d\u91cd\u65b0\u6253\u5f00'").append(PayRecord.gameTitle).append("'\u5c31\u53ef\u4ee5\u4ed8\u8d39,\u5e76\u8fdb\u884c\u6e38\u620f.").append("^\u672c\u6e38\u620f\u6536\u8d39\u6682\u65f6\u4e0d\u652f\u6301\u7d22\u7231K700C,K300C,\u8bfa\u57fa\u4e9a\u7684QD\u548c7650").toString();
    }

    public PayRecord()
    {
        storedId = null;
        storedState = null;
        channelId = "106600000";
        productCode = "J 236";
        firstErrorCode = 101;
        secondErrorCode = 102;
        loadState();
    }

    private void loadState()
    {
        String state;
        // A null result, from a missing resource or a failed read, marks both stored fields with
        // NOFILE.
        if((state = readStateFile()) != null)
        {
            this.storedState = state;
        }
        else
        {
            storedId = "NOFILE";
            this.storedState = "NOFILE";
        }
    }
    
    private String readStateFile()
    {
        String state = null;
        InputStream stream = GameCanvas.openResource(this.getClass(), "/w.w");
        // The stream is wrapped before the null check, but reads and close happen only inside the
        // non-null branch.
        DataInputStream input = new DataInputStream(stream);
        if(stream != null)
        {
            try
            {
                // storedId is set before the other two reads. If one of them throws, state stays
                // null and loadState replaces storedId with NOFILE.
                storedId = String.valueOf(input.readInt());
                // Example: the ints 7, 3 and 12 give G7W3PS12.
                state = new StringBuffer().append("G").append(storedId).append("W").append(input.readInt()).append("PS").append(input.readInt()).toString();
            }
            catch(IOException e)
            {
                e.printStackTrace();
            }
            finally
            {
                try
                {
                    input.close();
                }
                catch(IOException e)
                {
                    e.printStackTrace();
                }
            }
        }

        return state;
    }

    public final byte queryPayment(int item)
    {
        // The item is sent as its decimal string, so 5 becomes "5". Any non-zero answer ends the
        // retries in queryPaymentWithFallback.
        return queryRemote(channelId, productCode, String.valueOf(item));
    }

    public final byte queryPaymentWithFallback(int item)
    {
        byte result;
        if((result = queryPayment(item)) != 0)
        {
            return result;
        }
        // A second attempt is made only when the stored code is not already 101, and 101 is saved
        // first. Trace: with no record (code -1) and two zero answers, 101 and then 102 are stored
        // and 0 is returned. A later call then reads 102 and retries again.
        if(result == 0 && readStoredCode() != 101)
        {
            storeCode(firstErrorCode);
            result = queryPayment(item);
        }

        if(result != 0)
        {
            return result;
        }
        else
        {
            // This branch is reached only with result 0, so 102 is always stored here, replacing
            // any 101.
            if(result == 0)
            {
                storeCode(secondErrorCode);
            }

            return 0;
        }
    }

    // The payment stand-in: no payment server is reached, and every send answers 0, unpaid.
    private byte queryRemote(String channel, String product, String item)
    {
        return 0;
    }
    
    private static int readStoredCode()
    {
        // -1 is returned when the store has no records or when any step throws.
        int code = -1;

        try
        {
            RecordStore store;
            if((store = RecordStore.openRecordStore("payRecode", true)).getNumRecords() > 0)
            {
                // RMS numbers records from 1, so record 1 is the first record ever added.
                byte[] record = store.getRecord(1);
                ByteArrayInputStream bytes = new ByteArrayInputStream(record);
                DataInputStream input;
                code = (input = new DataInputStream(bytes)).readInt();
                input.close();
                bytes.close();
            }

            if(store != null)
            {
                store.closeRecordStore();
            }
        }
        catch(RecordStoreNotOpenException e)
        {
            e.printStackTrace();
        }
        catch (RecordStoreException | IOException e)
        {
            e.printStackTrace();
        }
        return code;
    }

    private static void storeCode(int code)
    {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream output = new DataOutputStream(bytes);
        try
        {
            output.writeInt(code);
            output.flush();
            byte[] record = bytes.toByteArray();
            RecordStore store;
            // With create set to true, the store is made if absent. An existing record 1 is
            // overwritten; otherwise the code is added as the first record, which readStoredCode
            // then finds as record 1.
            if((store = RecordStore.openRecordStore("payRecode", true)).getNumRecords() > 0)
            {
                store.setRecord(1, record, 0, record.length);
            }
            else
            {
                store.addRecord(record, 0, record.length);
            }

            bytes.close();
            output.close();
            store.closeRecordStore();
        }
        catch(RecordStoreNotOpenException e)
        {
            e.printStackTrace();
        }
        catch(InvalidRecordIDException e)
        {
            e.printStackTrace();
        }
        catch (RecordStoreException | IOException e)
        {
            e.printStackTrace();
        }
    }
 }
