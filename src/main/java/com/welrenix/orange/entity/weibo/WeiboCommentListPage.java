package com.welrenix.orange.entity.weibo;

/**
 * Orange - WeiboCommentListPage
 *
 * WEIBO评论列表的分页信息。翻页只用最后一条评论的 pubtime，这里不存字段。
 */
public class WeiboCommentListPage {

}
