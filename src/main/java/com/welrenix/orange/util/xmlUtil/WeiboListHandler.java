/*
 * Builds a WeiboList from a SAX event stream. startDocument creates the result, and startElement
 * sets flags and creates a fresh Item, Retwee or ImageInfo when their opening tags arrive.
 * endElement then copies the trimmed text gathered by characters into whichever object the flags
 * point at. The flags is_body, is_items, is_item, is_retweet, is_images and is_image keep track of
 * the current position in the tree by hand, so the same tag name, such as source or pubdate, lands
 * on the body, a retweet or an item depending on which flags are set. Each finished item is
 * appended to the list from getAlItem.
 */
package com.welrenix.orange.util.xmlUtil;

import com.welrenix.orange.entity.ImageInfo;
import com.welrenix.orange.entity.archive.Item;
import com.welrenix.orange.entity.weibo.Retwee;
import com.welrenix.orange.entity.weibo.WeiboList;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

public class WeiboListHandler extends DefaultHandler {

    /** 解析结果 */
    private WeiboList weibo;

    /** 当前正在解析的对象 */
    private ImageInfo imageInfo;
    /**
     * Retwee being filled between the retweet open and close tags; it is attached to the item only
     * if an id element was read inside it.
     */
    private Retwee retweet;
    /**
     * Item being filled between its item tags; a new object is created at each item start tag, so
     * each item element yields one list entry.
     */
    private Item item;

    /** boolean型变量 解析到body节点时为true */
    private boolean is_body = false;
    /** boolean型变量 解析到items节点时为true */
    private boolean is_items = false;
    /** boolean型变量 解析到item节点时为true */
    private boolean is_item = false;
    /** boolean型变量 解析到retweet节点时为true */
    private boolean is_retweet = false;
    /**
     * Set while inside an image element within images; only then do the url and t400 to t100
     * closing tags write into imageInfo.
     */
    private boolean is_image = false;
    /**
     * Set while inside images; while this flag or is_retweet is set, item-level field tags are not
     * written to the item.
     */
    private boolean is_images = false;

    /** 用于缓存标签内的字符串 */
    private StringBuffer buf = new StringBuffer();

    /**
     * Returns the object filled by the last parse; it is null until startDocument has run.
     */
    public WeiboList getWeibo() {
        return weibo;
    }

    /**
     * Replaces weibo with a new WeiboList for each document, so an earlier parse's result is not
     * appended to.
     */
    @Override
    public void startDocument() throws SAXException {
        /* 创建WeiboList */
        weibo = new WeiboList();
    }

    @Override
    public void endDocument() throws SAXException {
    }

    @Override
    public void startElement(String uri, String localName, String qName,
                             Attributes attributes) throws SAXException {
        /* 解析到body节点 */
        if (localName.equals("body")) {
            // wbid and userid come from attributes, which SAX supplies only at the start tag;
            // getValue gives null for a missing attribute, and that null is stored as is.
            is_body = true;
            weibo.getWeiboBody().setWbid(attributes.getValue("wbid")); // 设置wbid属性值
            weibo.getWeiboBody().setUserid(attributes.getValue("userid"));
        } /* 解析到items节点 */
        else if (localName.equals("items")) {
            is_items = true;
        } else if (is_items) {
            /* 解析到item节点 */
            if (localName.equals("item")) {
                is_item = true;
                // Item tags are recognised only after items has opened, so an item element outside
                // items creates nothing.
                item = new Item();
                item.setId(attributes.getValue("id"));// 设置id属性值
                item.setPos(attributes.getValue("pos"));
            } else if (is_item) {
                /* 解析到 retweet 节点 */
                if (localName.equals("retweet")) {
                    is_retweet = true;
                    retweet = new Retwee();
                } else if (localName.equals("images")) {
                    is_images = true;
                    // One ImageInfo is created per images element, and every image inside it
                    // writes into this same object, so with two image children the second one's
                    // url and sizes replace the first's.
                    imageInfo = new ImageInfo();
                } else if (is_images) {
                    if (localName.equals("image")) {
                        is_image = true;
                    }
                }
            }
        }

        /* 清空缓存 */
        buf.setLength(0);
    }

    /**
     * Relies on buf having been cleared at the most recent start tag: for a leaf element such as
     * <title> abc </title>, buf holds " abc " here and trim gives "abc". Body tags are checked
     * first, then items and item, and within an item the retweet and images blocks are checked
     * before plain item fields, so a shared tag name goes to the innermost open context.
     */
    @Override
    public void endElement(String uri, String localName, String qName)
            throws SAXException {

        // Clearing is_body here lets later text, source and pubdate tags fall through to item and
        // retweet handling instead of overwriting the body.
        if (localName.endsWith("body")) {
            is_body = false;
        } else if (is_body) {
            if (localName.equals("text")) {
                weibo.getWeiboBody().setText(buf.toString().trim());
            } else if (localName.equals("litpic")) {
                weibo.getWeiboBody().setLitpic(buf.toString().trim());
            } else if (localName.equals("head")) {
                weibo.getWeiboBody().setHead(buf.toString().trim());
            } else if (localName.equals("username")) {
                weibo.getWeiboBody().setUsername(buf.toString().trim());
            } else if (localName.equals("source")) {
                weibo.getWeiboBody().setSource(buf.toString().trim());
            } else if (localName.equals("pubdate")) {
                weibo.getWeiboBody().setPubdate(buf.toString().trim());
            }
        } else if (localName.equals("")) {
            /* 结束标签名为空时，is_items设置为false */
            is_items = false;
        } else if (is_items) {
            /* 解析到item节点的结束标签，则is_item设置为false，说明一个item对象解析完毕，则把对象加入到alItem列表当中 */
            if (localName.equals("item")) {
                is_item = false;
                // The item is added only at its end tag, after all its fields and any retweet or
                // image info have been set on it.
                weibo.getAlItem().add(item);
            } else if (is_item) {
                // Inside a retweet or images block, field tags go only to that nested object, and
                // the item-level setters below are skipped even for names they share, such as
                // source and pubdate.
                if (is_retweet || is_images) {
                    if (localName.equals("retweet")) {
                        is_retweet = false;
                        // A retweet with no id child is dropped; for example,
                        // <retweet><text>hi</text></retweet> leaves the item's retweet unset.
                        if (retweet.getId() != null) {
                            item.setRetwee(retweet);
                        }
                    } else if (localName.equals("images")) {
                        if (is_images) {
                            is_images = false;
                            item.setImageInfo(imageInfo);
                        }
                    } else if (localName.equals("image")) {
                        is_image = false;
                    } else if (is_retweet) {
                        if (localName.equals("id")) {
                            retweet.setId(buf.toString().trim());
                        } else if (localName.equals("source")) {
                            retweet.setSource(buf.toString().trim());
                        } else if (localName.equals("text")) {
                            retweet.setText(buf.toString().trim());
                        } else if (localName.equals("pic")) {
                            retweet.setPic(buf.toString().trim());
                        } else if (localName.equals("pubdate")) {
                            retweet.setPubdate(buf.toString().trim());
                        } else if (localName.equals("type")) {
                            retweet.setType(buf.toString().trim());
                        }else if (localName.equals("domain")) {
                            retweet.setDomain(buf.toString().trim());
                        } else if (localName.equals("username")) {
                            retweet.setUsername(buf.toString().trim());
                        } else if (localName.equals("userid")) {
                            retweet.setUserid(buf.toString().trim());
                        } else if (localName.equals("head")) {
                            retweet.setHead(buf.toString().trim());
                        } else if (localName.equals("reposts_count")) {
                            // reposts_count and comment_count map to forward and comment, both
                            // here and on Item below.
                            retweet.setForward(buf.toString().trim());
                        } else if (localName.equals("comment_count")) {
                            retweet.setComment(buf.toString().trim());
                        }
                    } else if (is_image) {
                        if (localName.equals("url")) {
                            imageInfo.url = buf.toString().trim();
                        } else if (localName.equals("t400")) {
                            imageInfo.t400 = buf.toString().trim();
                        } else if (localName.equals("t300")) {
                            imageInfo.t300 = buf.toString().trim();
                        } else if (localName.equals("t200")) {
                            imageInfo.t200 = buf.toString().trim();
                        } else if (localName.equals("t100")) {
                            imageInfo.t100 = buf.toString().trim();
                        }
                    }

                } else {
                    // Reached only for tags directly inside item and outside any retweet or images
                    // block; tag names not listed are ignored.
                    if (localName.equals("url")) {
                        item.setUrl(buf.toString().trim());
                    } else if (localName.equals("title")) {
                        item.setTitle(buf.toString().trim());
                    } else if (localName.equals("shorttitle")) {
                        item.setShorttitle(buf.toString().trim());
                    } else if (localName.equals("litpic")) {
                        item.setLitpic(buf.toString().trim());
                    } else if (localName.equals("bigpic")) {
                        item.setBigpic(buf.toString().trim());
                    } else if (localName.equals("source")) {
                        item.setSource(buf.toString().trim());
                    } else if (localName.equals("writer")) {
                        item.setWriter(buf.toString().trim());
                    } else if (localName.equals("pubdate")) {
                        item.setPubdate(buf.toString().trim());
                    } else if (localName.equals("pubtime")) {
                        item.setPubtime(buf.toString().trim());
                    } else if (localName.equals("description")) {
                        item.setDescription(buf.toString().trim());
                    } else if (localName.equals("isfavorite")) {
                        item.setIsfavorite(buf.toString().trim());
                    } else if (localName.equals("datas")) {
                        item.setDatas(buf.toString().trim());
                    } else if (localName.equals("icon")) {
                        item.setIcon(buf.toString().trim());
                    } else if (localName.equals("reposts_count")) {
                        item.setForward(buf.toString().trim());
                    } else if (localName.equals("comment_count")) {
                        item.setComment(buf.toString().trim());
                    }
                }
            }
        }
    }

    /**
     * SAX may deliver one text node over several calls, so the text is appended here and read as a
     * whole at the end tag.
     */
    @Override
    public void characters(char[] ch, int start, int length) {
        // 将读取的字符数组追加到buf当中
        buf.append(ch, start, length);
    }


}
