/*
 * Holds one push message's fields as it is queued by EdoDataService, passed to getPushTasks and
 * returned to tasksCallback.
 */
package com.sytevia.services;

public class EdoPushContent {
	public EdoPushContent(String title, int taskType, String message, String taskId,
			String durl) {
		super();
		this.message = message;
		this.taskType = taskType;
		this.title = title;
		this.taskId = taskId;
		this.dUrl = durl;
	}
	public String message;
	public int taskType;
	public String title;
	public String taskId;
	public String dUrl;
	
	@Override
	public String toString() {
		StringBuilder sb = new StringBuilder();
		sb.append("{");
		sb.append("title=").append(title).append(",");
		sb.append("taskType=").append(taskType).append(",");
		sb.append("message=").append(message).append(",");
		sb.append("dUrl=").append(dUrl).append(",");
		sb.append("taskId=").append(taskId);
		sb.append("}");
		return sb.toString();
	}
}
