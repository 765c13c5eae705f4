import java.io.InputStream;

// Comparison modes used by the filters: 0 ==, 1 >, 2 <, 11 >=, 22 <=
public class Table
{
	public int[][] cells;     // cell buffer, [row][col]
    public int rowCount=0;    // live rows
    public int colCount=0;    // width in cells
    public int capacity=0;    // allocated rows; add-past-this resizes
    public int[][] filtered;
    public int filteredCount=0;

    /**
     * If either size is below 1, the call does nothing and the old buffer stays.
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
    public final int loadFromResource(String path,int addSlots)
    {

        	byte[] rowLen=new byte[2];
        	InputStream f=null;
        	int ways=0;
		int len;
        try{
	    	 f=GameCanvas.openResource("0".getClass(),path);
    		 f.read(rowLen);
			 ways=rowLen[0]&0xff; // Number of rows in file
			 byte[] way=new byte[(len=rowLen[1]&0xff)];    // Length of each row
			// The capacity is the larger of addSlots and the row count in the file. Example: 3
			// rows with addSlots 1 gives a capacity of 3.
			if(addSlots<ways) addSlots=ways;	// Make capacity
			 cells=null;
			 cells=(new int[addSlots][len]);

			 capacity=addSlots;
			 colCount=len;
			 rowCount=ways;
			 for(int r=0;r<ways;r++)
			 {
		    	 f.read(way);
  				 for(int c=0;c<len;c++)
		        	cells[r][c]=way[c]&0xff;
			 }
		f.close();
		return ways;
    	}	catch (Exception e){}

       return 0;
    }

    /**
     * The data is copied through a temporary buffer. When the table shrinks, the rows past
     * newCapacity are dropped and rowCount is clamped.
     */
    public final void resizeTo(int newCapacity)
    {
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

    public final void fillRow(int row,int value)
    {
    	if(rowCount<1 || colCount<1) return;
    	for(int s=0; s<colCount; s++)
        	cells[row][s]=value;
    }
	/**
	 * filtered holds copies of the matching rows. Later changes to cells do not show up in it
	 * until the filter is run again.
	 */
	public final int filterWhere(int field,int value,int path)
	{
		if(capacity<1 || rowCount<1 || field>=colCount)
			return 0;
		int count=0;

		this.clearFilter();

		// A row is marked with 9 when it matches. The second pass copies the marked rows in their
		// original order.
		int[] indexes=new int[capacity];
	    for(int s=0; s<rowCount; s++)
       {
		boolean accept;
        switch(path)
		{
            case(0):
           		accept=(cells[s][field]==value);
            break;

            case(1):
           		accept=(cells[s][field]>value);
            break;

            case(2):
           		accept=(cells[s][field]<value);
            break;

            case(11):
           		accept=(cells[s][field]>=value);
            break;

            case(22):
           		accept=(cells[s][field]<=value);
            break;

            // An unknown mode matches nothing, so filtered ends up empty.
            default: accept=false;
		}
      		if(accept)
      		{
      			indexes[s]=9;
      			count++;
   			}
		}
		filtered= new int[count][colCount];
		int a=0;

	    for(int m=0; m<rowCount; m++)
       {
	 		if(indexes[m]==9)
			{
    			for(int n=0; n<colCount; n++)
       		{
	       		filtered[a][n]=cells[m][n];
	   		}
	   		a++;
			}
   		}
		filteredCount=a;
		return a;
	}

	// Two conditions: andOr 0 also accepts rows matching only the second one,
	// andOr 1 keeps only rows matching both.
	public final int filterWhereTwo(int field,int value,int path,int field2,int value2,int path2,int andOr)
	{
		if(capacity<1 || rowCount<1 || field>=colCount)
			return 0;
		int count=0;
		clearFilter();
		int[] index=new int[capacity];
	    for(int row=0; row<rowCount; row++)
       {
				boolean base;
        switch(path)
         {
            case(0):
              	base=(cells[row][field]==value);
            break;
            case(1):
              	base=(cells[row][field]>value);
            break;
            case(2):
              	base=(cells[row][field]<value);
            break;
            case(11):
              	base=(cells[row][field]>=value);
                break;
            case(22):
              	base=(cells[row][field]<=value);
            break;
            default:base=false;
         }
      	if(base){index[row]=9;count++;}
         else
         {
         	index[row]=0;
         }
		}

   	    // With OR, only rows that failed the first condition are tested again. With an andOr value
   	    // other than 0 or 1, only the first condition applies.
   	    if(andOr==0)
   		    for(int col=0; col<rowCount; col++)
       	{
       	    if(index[col]!=9)
             {
             	boolean one;
             	switch(path2)
             	{
             		case(0):
              			one=(cells[col][field2]==value2);
              		break;
              		case(1):
              			one=(cells[col][field2]>value2);
              		break;
              		case(2):
              			one=(cells[col][field2]<value2);
              		break;
              		case(11):
              			one=(cells[col][field2]>=value2);
              		break;
              		case(22):
              			one=(cells[col][field2]<=value2);
              		break;
              		default:one=false;
             	}
      			if(one)
      			{
      				index[col]=9;
      				count++;
      			}
			} // If not base
    		}//End foreach (OR)
     			else if(andOr==1)
			{
	       	for(int pos=0; pos<rowCount; pos++)
          	{
       	    if(index[pos]==9) // Passed the first condition
             {
             	boolean one;
             	switch(path2)
             	{
             		case(0):
              			one=(cells[pos][field2]==value2);
              		break;
              		case(1):
              			one=(cells[pos][field2]>value2);
              		break;
              		case(2):
              			one=(cells[pos][field2]<value2);
              		break;
              		case(11):
              			one=(cells[pos][field2]>=value2);
              		break;
              		case(22):
              			one=(cells[pos][field2]<=value2);
              		break;
              		// In AND mode an unknown path2 keeps every row. In OR mode an unknown path2
              		// adds no rows.
              		default:one=true;
             	}
      				if(!one)
      				{
      					index[pos]=0;
      					count--;
      				} //If one
       	     } // If base
	    		} // Foreach (AND)
			}// End else (AND)
		filtered=new int[count][colCount];
		int n=0;
	    for(int z=0; z<rowCount; z++)
       {
	    		if(index[z]==9)
	    		{
	    			for(int c=0; c<colCount; c++)
	    				filtered[n][c]=cells[z][c];
	    			n++;
	    		}
		}
      filteredCount=n;
		return n;
	}

    // Linear scan, first match.
    public final int indexOf(int col,int value)
    {
    	if(capacity<1 || rowCount<1) return -1;

    	if(col>=colCount) return -1;
        for(int s=0; s<rowCount; s++)
       	if(cells[s][col]==value) return s;
    	return -1;
    }


	/**
	 * Later rows shift up one place, and the freed last row is zeroed. The return value is 1 when
	 * a row was removed and 0 otherwise.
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
    	for(int s=row; s<rowCount-1; s++)
       	copyRow(s+1,s);
			fillRow(rowCount-1,0);
    		rowCount--;
   	return 1;

   }

    // Appends a row, growing by 5 slots when full; -1 on a width mismatch.
    public final int addRow(int[] data)
    {
    		if(data==null) return 0;

        // The table grows by 5 slots before the width is checked, so a mismatched row can still
        // enlarge the buffer.
        if(rowCount>=capacity)
            this.grow(5);
        if(data.length!=colCount)
        return -1;

        for(int s=0;s<colCount;s++)
            cells[rowCount][s]=data[s];

        rowCount++;
        // This returns the index of the new row. Example: with 2 rows already present, it returns
        // 2.
        return rowCount-1;

    }

    public final int addToCell(int row,int col,int val)
    {
        if(capacity<1 || rowCount<1 || row>= rowCount || col>=colCount)
            return 0;
        cells[row][col]+=val;
        return 1;
	}
    /**
     * This returns a copy of the row, so changing the result leaves the table unchanged.
     */
    public final int[] getRow(int row)
    {
        if(capacity<1 || rowCount<1 || row >= rowCount) return null;

	    int newRow[]=new int[colCount];
	    for(int t=0; t<colCount; t++)
    	newRow[t]= cells[row][t];
    	return newRow;
    }
	private void clearFilter()
	{
		filtered=null;
		filteredCount=0;
	}

    private void copyRow(int rowSource,int rowDest)
    {
    	for(int s=0; s<colCount; s++)
        cells[rowDest][s]=cells[rowSource][s];
    }


}
