/*
 * Holds an offline item's id, title and integer wait-download state.
 */
package com.welrenix.orange.entity;

/**
 * Orange - OfflineManage
 */
public class OfflineManage {
	  
      public String id;
      public String title; 
      public int isWaitDownLoad;
      public boolean isChangeStatus = false; //isWaitDownLoad状态改变,true 为等待下载，false为取消等待下载
    
}
