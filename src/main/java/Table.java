/*
 * Keeps an int grid whose first rowCount rows are live, inside an array of capacity rows that are
 * each colCount wide. Data comes in through allocate, loadFromResource or addRow. removeRow moves
 * later rows up, so the live rows stay packed from row 0. The two filter methods scan the live
 * rows and copy the matches into filtered, a separate array sized to the match count. Later edits
 * to cells do not show in filtered until a filter runs again.
 */
import java.io.InputStream;

// Comparison modes used by the filters: 0 ==, 1 >, 2 <, 11 >=, 22 <=
public class Table
{
	public int[][] cells;     // cell buffer, [row][col]
    public int rowCount=0;    // live rows
    public int colCount=0;    // width in cells
    public int capacity=0;    // allocated rows; add-past-this resizes
    /**
     * Holds copies of rows, not references into cells.
     */
    public int[][] filtered;
    public int filteredCount=0;

    /**
     * Sizes of zero or less are ignored. Otherwise any existing data is dropped and the table
     * starts empty.
     */
    public final void allocate(int numRow, int rowLength)
    {
    	if(numRow<1 || rowLength<1) return;
   		cells=new int[numRow][rowLength];
   		capacity=numRow;
   		colCount=rowLength;
   		rowCount=0;
    }

    // Load table data from a packed binary resource: one byte row count,
    // one byte row length, then the rows as unsigned bytes.
    public final int loadFromResource(String path,int minCapacity)
    {

        	byte[] header=new byte[2];
        	InputStream f=null;
        	int fileRows=0;
		int rowLength;
        try{
	    	 // Any exception in the try block makes the method return 0, which looks the same as a
	    	 // file with no rows.
	    	 f=GameCanvas.openResource("0".getClass(),path);
    		 f.read(header);
			 // Masking with 0xff reads each header byte as 0 to 255, so a byte of 0xC8 gives 200
			 // rows, not -56.
			 fileRows=header[0]&0xff; // Number of rows in file
			 byte[] rowBytes=new byte[(rowLength=header[1]&0xff)];    // Length of each row
			// The capacity is the larger of minCapacity and the row count in the file. Example: 3
			// rows with addSlots 1 gives a capacity of 3.
			if(minCapacity<fileRows) minCapacity=fileRows;	// Make capacity
			 cells=null;
			 cells=(new int[minCapacity][rowLength]);

			 capacity=minCapacity;
			 colCount=rowLength;
			 rowCount=fileRows;
			 for(int r=0;r<fileRows;r++)
			 {
		    	 f.read(rowBytes);
  				 for(int c=0;c<rowLength;c++)
		        	cells[r][c]=rowBytes[c]&0xff;
			 }
		f.close();
		return fileRows;
    	}	catch (Exception e){}

       // Reached only after an exception, which can come after cells and the counts have already
       // been replaced.
       return 0;
    }

    /**
     * Copies all capacity rows into a temporary array, then copies back min(old, new) rows. For
     * example, capacity 4 with 4 rows resized to 2 keeps rows 0 and 1 and lowers rowCount to 2.
     */
    public final void resizeTo(int newCapacity)
    {
    	// A table that was never allocated is left unchanged.
    	if(cells==null) return;
    	int[][] old= new int[capacity][colCount];
    	for(int r=0; r<capacity; r++)
    	{
    		for(int c=0; c<colCount; c++)
    		{
				old[r][c]=cells[r][c];
    		}
    	}
    	cells=null;
    	cells=new int[newCapacity][colCount];
			int preserve = newCapacity>capacity?capacity:newCapacity;
	    	for(int r=0; r<preserve; r++)
	    	{
	    		for(int c=0; c<colCount; c++)
	    		{
					cells[r][c]=old[r][c];
	    		}
	    	}
	    	capacity=newCapacity;
    	if(rowCount>capacity) rowCount=capacity;
    }

    public final void grow(int rowsToAdd)
    {
    	resizeTo(capacity+rowsToAdd);
    }

    /**
     * row is not checked against rowCount. removeRow uses this to zero the slot it has just
     * vacated.
     */
    public final void fillRow(int row,int value)
    {
    	if(rowCount<1 || colCount<1) return;
    	for(int c=0; c<colCount; c++)
        	cells[row][c]=value;
    }
	/**
	 * Works in two passes. The first marks matching rows and counts them, so filtered can be
	 * created at exactly that size. The second pass copies the marked rows in order. Returns the
	 * number kept.
	 */
	public final int filterWhere(int field,int value,int mode)
	{
		// This return comes before clearFilter, so the previous filtered result stays in place.
		if(capacity<1 || rowCount<1 || field>=colCount)
			return 0;
		int count=0;

		this.clearFilter();

		// The value 9 marks an accepted row, and 0 means not accepted.
		int[] marks=new int[capacity];
	    for(int row=0; row<rowCount; row++)
       {
		boolean accept;
        switch(mode)
		{
            case(0):
           		accept=(cells[row][field]==value);
            break;

            case(1):
           		accept=(cells[row][field]>value);
            break;

            case(2):
           		accept=(cells[row][field]<value);
            break;

            case(11):
           		accept=(cells[row][field]>=value);
            break;

            case(22):
           		accept=(cells[row][field]<=value);
            break;

            // An unknown mode matches no row, which gives an empty filtered array.
            default: accept=false;
		}
      		if(accept)
      		{
      			marks[row]=9;
      			count++;
   			}
		}
		filtered= new int[count][colCount];
		int kept=0;

	    for(int row=0; row<rowCount; row++)
       {
	 		if(marks[row]==9)
			{
    			for(int c=0; c<colCount; c++)
       		{
	       		filtered[kept][c]=cells[row][c];
	   		}
	   		kept++;
			}
   		}
		filteredCount=kept;
		return kept;
	}

	// Two conditions: andOr 0 also accepts rows matching only the second one,
	// andOr 1 keeps only rows matching both.
	public final int filterWhereTwo(int field,int value,int mode,int field2,int value2,int mode2,int andOr)
	{
		// Only field is checked against colCount. field2 is used without a bounds check.
		if(capacity<1 || rowCount<1 || field>=colCount)
			return 0;
		int count=0;
		clearFilter();
		int[] marks=new int[capacity];
	    for(int row=0; row<rowCount; row++)
       {
				boolean first;
        switch(mode)
         {
            case(0):
              	first=(cells[row][field]==value);
            break;
            case(1):
              	first=(cells[row][field]>value);
            break;
            case(2):
              	first=(cells[row][field]<value);
            break;
            case(11):
              	first=(cells[row][field]>=value);
                break;
            case(22):
              	first=(cells[row][field]<=value);
            break;
            default:first=false;
         }
      	if(first){marks[row]=9;count++;}
         else
         {
         	marks[row]=0;
         }
		}

   	    // The OR pass tests the second condition only on unmarked rows, so a row that passes both
   	    // counts once. For example, rows with values 1, 5 and 9, first == 1 and second > 4, keep
   	    // all three rows.
   	    if(andOr==0)
   		    for(int row=0; row<rowCount; row++)
       	{
       	    if(marks[row]!=9)
             {
             	boolean second;
             	switch(mode2)
             	{
             		case(0):
              			second=(cells[row][field2]==value2);
              		break;
              		case(1):
              			second=(cells[row][field2]>value2);
              		break;
              		case(2):
              			second=(cells[row][field2]<value2);
              		break;
              		case(11):
              			second=(cells[row][field2]>=value2);
              		break;
              		case(22):
              			second=(cells[row][field2]<=value2);
              		break;
              		default:second=false;
             	}
      			if(second)
      			{
      				marks[row]=9;
      				count++;
      			}
			} // If not first
    		}//End foreach (OR)
     			else if(andOr==1)
			{
	       	// The AND pass clears marks on rows that fail the second condition and lowers count to
	       	// match. Any andOr other than 0 or 1 applies only the first condition.
	       	for(int row=0; row<rowCount; row++)
          	{
       	    if(marks[row]==9) // Passed the first condition
             {
             	boolean second;
             	switch(mode2)
             	{
             		case(0):
              			second=(cells[row][field2]==value2);
              		break;
              		case(1):
              			second=(cells[row][field2]>value2);
              		break;
              		case(2):
              			second=(cells[row][field2]<value2);
              		break;
              		case(11):
              			second=(cells[row][field2]>=value2);
              		break;
              		case(22):
              			second=(cells[row][field2]<=value2);
              		break;
              		// In AND mode an unknown mode2 keeps every row. In OR mode an unknown mode2
              		// adds no rows.
              		default:second=true;
             	}
      				if(!second)
      				{
      					marks[row]=0;
      					count--;
      				} //If second
       	     } // If first
	    		} // Foreach (AND)
			}// End else (AND)
		filtered=new int[count][colCount];
		int kept=0;
	    for(int row=0; row<rowCount; row++)
       {
	    		if(marks[row]==9)
	    		{
	    			for(int c=0; c<colCount; c++)
	    				filtered[kept][c]=cells[row][c];
	    			kept++;
	    		}
		}
      filteredCount=kept;
		return kept;
	}

    // Linear scan, first match.
    public final int indexOf(int col,int value)
    {
    	// Returns -1 when the table is empty, when col is out of range or when no row matches.
    	if(capacity<1 || rowCount<1) return -1;

    	if(col>=colCount) return -1;
        for(int row=0; row<rowCount; row++)
       	if(cells[row][col]==value) return row;
    	return -1;
    }


	/**
	 * Moves every row below the removed one up by a single slot, then zeros the old last row. For
	 * example, removing row 0 from A, B, C gives B, C with row 2 zeroed. Returns 1 on success and
	 * 0 when row is out of range.
	 */
	public final int removeRow(int row)
   {
    	if(capacity<1 || rowCount<1 || row>= rowCount) return 0;
      if(row==rowCount-1)
      {
			fillRow(rowCount-1,0);
         rowCount--;
         return 1;
      }
    	for(int r=row; r<rowCount-1; r++)
       	copyRow(r+1,r);
			fillRow(rowCount-1,0);
    		rowCount--;
   	return 1;

   }

    // Appends a row, growing by 5 slots when full; -1 on a width mismatch.
    public final int addRow(int[] data)
    {
    		if(data==null) return 0;

        // Growth happens before the width check, so a row that is rejected with -1 can still add 5
        // slots of capacity.
        if(rowCount>=capacity)
            this.grow(5);
        if(data.length!=colCount)
        return -1;

        for(int c=0;c<colCount;c++)
            cells[rowCount][c]=data[c];

        rowCount++;
        // Returns the index of the new row.
        return rowCount-1;

    }

    public final int addToCell(int row,int col,int val)
    {
        // Returns 1 after adding val and 0 when row or col is out of range.
        if(capacity<1 || rowCount<1 || row>= rowCount || col>=colCount)
            return 0;
        cells[row][col]+=val;
        return 1;
	}
    /**
     * Returns a fresh copy, so changing it does not touch cells. Returns null when row is out of
     * range.
     */
    public final int[] getRow(int row)
    {
        if(capacity<1 || rowCount<1 || row >= rowCount) return null;

	    int newRow[]=new int[colCount];
	    for(int c=0; c<colCount; c++)
    	newRow[c]= cells[row][c];
    	return newRow;
    }
	private void clearFilter()
	{
		filtered=null;
		filteredCount=0;
	}

    private void copyRow(int rowSource,int rowDest)
    {
    	for(int c=0; c<colCount; c++)
        cells[rowDest][c]=cells[rowSource][c];
    }


}
