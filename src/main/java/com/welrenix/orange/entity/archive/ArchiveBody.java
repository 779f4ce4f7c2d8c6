package com.welrenix.orange.entity.archive;

/**
 * Orange - ArchiveBody
 */
public class ArchiveBody {
	public String type;//正文内容类型  data_type:1=>文字 2=>图片
	/**
	 * How body is read depends on type. Both are raw strings.
	 */
	public String body;//正文内容列表与图文内容 
}
