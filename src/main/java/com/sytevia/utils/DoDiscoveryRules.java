package com.sytevia.utils;

public class DoDiscoveryRules {
	public static final String TAG = "TaskUtils";
	
	/** Returns the task action associated with the task type
	 */
	public static int getTaskActionFromTaskType(int taskType){
		switch(taskType){
			case 1:
				return 20;
			case 2:
			case 3:
			case 4:
				return 1;
			case 5:
				return 7;
					
			case 7:
				return 16;
			
			case 2001:
				return 24;
				
			case 2012:
				return 100;
				
			default:
				return 0;
		}
	}
	
	/** Returns the task type for the trigger if there is a dedicated task type for it
	 */
	public static int getTaskTypesByTrigger(int trigger){
		
		switch(trigger){
			case 2042:
				return 2012;

				
			default:
				return 0;
		}

	}

}
