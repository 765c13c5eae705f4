// Mission table. Column 3 holds the status: 0 -> 1 -> 2 -> 3.
public final class MissionList extends Table
{


    public TextBox  textBox;

    public static String basePath="/missys/";
    public static String fileName="mislist.dat";
    public String title;
    public String description;
    public int   index;

    /**
     * Passing 1 as addSlots makes the capacity equal the number of rows in the file, or 1 if the
     * file is empty.
     */
    public final void load(TextBox textBox)
    {
        this.textBox=textBox;
        this.loadFromResource(basePath+fileName,1);
    }

    // State filters -- narrow filtered[][] to one status at a time.
    public final void filterAvailable()
    {
        // This keeps the rows whose status is 1. Resetting index keeps it inside the new, possibly
        // shorter, filtered list.
        filterWhere(3,1,0);
        index=0;
    }
    
    public final void filterCompleted()
    {
        // This keeps the rows whose status is 2.
        filterWhere(3,2,0);
        index=0;
    }    


    /**
     * next wraps from the last filtered mission back to 0. previous wraps from 0 to the last one.
     */
    public final void next()
    {
	    if(super.filteredCount<1) return;
   	 	index++;
   	 	if(index>=super.filteredCount)
   	 		index=0;
   	 	loadCurrent();
    }

    public final void previous()
    {
   	 	if(super.filteredCount<1) return;
    		index--;
   	 	if(index<0)
   	 		index=super.filteredCount-1;
   	 	loadCurrent();
    }

    // Reads the text file named after the current mission's id and splits it into title and description.
    public final void loadCurrent()
    {
   	 if(super.filteredCount<1) return;
   	 // Column 0 of the filtered row is the mission id, and the text file is named after it.
   	 // Example: id 4 reads "/missys/4".
   	 int fileId=filtered[index][0];
 	 textBox.readText(basePath+fileId);
   	 textBox.splitText(textBox.text);
   	 title=textBox.parts[0];
   	 description=textBox.parts.length>1?textBox.parts[1]:"";
    }

    // Status transitions. Each only fires from the expected previous status.
    public final void markStarted(int id)
    {
    	if(id>=super.rowCount || id<0) return;
    	if(super.cells[id][3]!=1) return;
    	super.cells[id][3]=2;
    }
    public final void markActive(int id)
    {
    	if(id>=super.rowCount || id<0) return;
    	if(super.cells[id][3]!=0) return;
    	super.cells[id][3]=1;
    }
        
    public final void markDone(int id)
    {
    	if(id>=super.rowCount || id<0) return;
    	if(super.cells[id][3]!=2) return;
    	super.cells[id][3]=3;
    }
        
    // Goal check for a mission in status 2; column 5 selects the kind of goal.
    public final boolean canStart(MapScene scene,int id)
    {
    	if(id>=super.rowCount || id<0) return false;
    	if(super.cells[id][3]!= 2) return false;
    	boolean met=false;
    	switch (cells[id][5])
    	{
	    	// Goal kind 1 is met when the player holds at least cells[id][8] of the item in column
	    	// 6.
	    	case(1):
				if(scene.player.inventory.getCountById(cells[id][6])>=cells[id][8]) met=true;
				break;
			
			case(2):
			case(3):
			case(4):
				// Goal kinds 2 to 4 are met when column 6 of row cells[id][7] in NPC script table
				// cells[id][6] is 0.
				if(scene.npcScripts[cells[id][6]].cells[cells[id][7]][6]==0) met=true;
			break;
    	}

 		return met;
    }



}
