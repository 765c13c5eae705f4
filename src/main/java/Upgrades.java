// Upgrade catalog; each row's id in column 0 equals its row index.
public final class Upgrades extends Table
{

	/**
	 * Every row is 11 columns wide, and allocate takes that width from row 0.
	 */
	public static int[][] upgrades =
	{
		{	0,	0,	0,		0,		0,		0,		0,		0,	 0,	 0,	0	},
		{	1,	1,	10,		0,		5,		0,		0,	 	0,	0,	5, 	20	},
		{	2,	1,	25,		0,		20,		0,		0,	 	0,	0,	10, 100	},
		{	3,	1,	30,		0,		15,		0,		0,	 	0,	0,	10, 100	},
		{	4,	1,	15,		0,		15,		0,		0,	 	0,	0,	40, 150	},
		{	5,	1,	50,		0,		30,		0,		0,	 	0,	0,	20, 150	},
	};


    public final void allocate(int rows)
    {
       	super.allocate(rows, upgrades[0].length);
    }

    // Appends a copy of the catalog row; -1 when the table is full.
    public final int addUpgrade(int id)
    {
    	// Because of this capacity check, addRow is never reached on a full table, so it never
    	// grows this one.
    	if(super.rowCount>= capacity) return -1;
    	return this.addRow(upgrades[id]);
    }


    /**
     * Column 0 holds the catalog id. An id that is not present is ignored.
     */
    public final void removeById(int id)
    {
    	int row=this.indexOf(0,id);
		if(row<0) return;
    	this.removeRow(row);
    }

    public final void removeRowIfValid(int row)
    {
    	if(row<0 || row>= super.rowCount) return;
    	if(super.rowCount<1 || capacity<1) return;
		this.removeRow(row);
    }


    // Types 7, 8 and 9 add a random amount to columns 3, 5 and 7; column 8 counts applications.
    public final void applyUpgrade(int row,int gemId)
    {
    	if(gemId==7)
    	{
			cells[row][3]+=GameCanvas.randomRange(6,12);
    	}
    	else if(gemId==8)
    	{
			cells[row][5]+=GameCanvas.randomRange(5,9);
    	}
    	else if(gemId==9)
    	{
    		cells[row][6]=1;
    		cells[row][7]+=GameCanvas.randomRange(5,20);
    	}
    	cells[row][8]++;
    }

}
