/*
 * Parses an article XML document with SAX into an Archive: channel and subchannel metadata, the
 * default article fields, a list of related items and a list of images. The body is handed to a
 * second parser. Section flags such as is_root, is_channel, is_default, is_interested and
 * is_images choose the branch for each element. characters collects text into one shared buffer,
 * which each closing field element copies out trimmed and then clears. startDocument must run
 * before any element, because every branch writes into the archive it creates. When the body
 * closes, its text is cached as a file and reparsed by BodyHandler, whose result replaces
 * listbody.
 */
package com.welrenix.orange.util.xmlUtil;

import android.util.Log;

import com.welrenix.orange.data.Globals;
import com.welrenix.orange.entity.archive.Archive;
import com.welrenix.orange.entity.archive.ArchiveBody;
import com.welrenix.orange.entity.archive.ArchiveImage;
import com.welrenix.orange.entity.archive.ArchiveInterestedItem;
import com.welrenix.orange.util.MD5;
import com.welrenix.orange.util.XmlTool;
import com.welrenix.orange.util.fileUtil.FileUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.StringReader;
import java.util.ArrayList;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.Attributes;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.XMLReader;
import org.xml.sax.helpers.DefaultHandler;

public class ArchiveHandler extends DefaultHandler {
    /**
     * Replaced as a whole by BodyHandler's list when a body element closes; stays empty if the
     * document has no body.
     */
    public ArrayList<ArchiveBody> listbody = new ArrayList<ArchiveBody>();
    /**
     * Created in startDocument and filled in place; getArchive returns null until parsing starts.
     */
    Archive archive; // 消息实体类
    /**
     * The image being filled: replaced at each image start tag and added to the archive at its end
     * tag.
     */
    private ArchiveImage archiveImage;
    /**
     * The related item being filled, handled the same way as archiveImage inside interested.
     */
    ArchiveInterestedItem archiveInterested;

    /**
     * is_root gates all handling and text collection; outside root, elements and text are ignored.
     */
    private boolean is_root = false;
    private boolean is_channel = false;
    boolean is_channel_id = false;
    boolean is_channel_typename = false;
    boolean is_channel_logo = false;
    boolean is_channel_indeximage = false;
    boolean is_channel_desc = false;
    boolean is_channel_groups = false;

    private boolean is_subchannel = false;
    boolean is_subchannel_id = false;
    boolean is_subchannel_typename = false;
    boolean is_subchannel_logo = false;
    boolean is_subchannel_indeximage = false;
    boolean is_subchannel_desc = false;
    boolean is_subchannel_groups = false;
    boolean is_subchannel_isleaf = false;
    boolean is_subchannel_channeltype = false;

    boolean is_issue = false;

    private boolean is_default = false;
    boolean is_id = false;
    boolean is_rssid = false;
    boolean is_title = false;
    boolean is_shorttitle = false;
    boolean is_litpic = false;
    boolean is_source = false;
    boolean is_writer = false;
    boolean is_pubdate = false;
    boolean is_description = false;
    boolean is_isfavorite = false;
    boolean is_column = false;

    private boolean is_body = false;

    private boolean is_interested = false;
    private boolean is_item = false;
    boolean is_url = false;
    boolean is_name = false;

    private boolean is_images = false;
    boolean is_image = false;
    boolean is_thumb = false;
    boolean is_content = false;

    boolean is_t400 = false;
    boolean is_t300 = false;
    boolean is_t200 = false;
    boolean is_t100 = false;


    /**
     * Holds the character data seen inside root, including whitespace between elements; only field
     * end tags clear it, and trim removes the leftover whitespace.
     */
    private StringBuffer buf = new StringBuffer(); // 设置一个文本缓冲区

    public Archive getArchive() {
        return archive;
    }

    /**
     * Each parse gets a new Archive; the flags, the buffer and listbody are not reset here.
     */
    public void startDocument() throws SAXException {
        archive = new Archive();
    }

    public void endDocument() throws SAXException {
    }

    public void startElement(String uri, String localName, String qName,
                             Attributes attributes) throws SAXException {
        // Branch order matters: once a section flag is set, its child elements are matched inside
        // that section before later section names are tested, so an id inside channel never
        // reaches the default branch. Matching uses localName only, which SAX fills when namespace
        // processing is on.
        if (localName.equals("root")) {
            is_root = true;
        } else if (is_root) {
            // subchannel is tested only after the channel branch, so a subchannel nested inside
            // channel falls into that branch and is not recognised.
            if (localName.equals("channel")) {
                is_channel = true;
            } else if (is_channel) {
                if (localName.equals("id")) {
                    is_channel_id = true;
                } else if (localName.equals("typename")) {
                    is_channel_typename = true;
                } else if (localName.equals("logo")) {
                    is_channel_logo = true;
                } else if (localName.equals("indeximage")) {
                    is_channel_indeximage = true;
                } else if (localName.equals("desc")) {
                    is_channel_desc = true;
                } else if (localName.equals("groups")) {
                    is_channel_groups = true;
                }
            } else if (localName.equals("subchannel")) {
                is_subchannel = true;
            } else if (is_subchannel) {
                if (localName.equals("id")) {
                    is_subchannel_id = true;
                } else if (localName.equals("typename")) {
                    is_subchannel_typename = true;
                } else if (localName.equals("logo")) {
                    is_subchannel_logo = true;
                } else if (localName.equals("indeximage")) {
                    is_subchannel_indeximage = true;
                } else if (localName.equals("desc")) {
                    is_subchannel_desc = true;
                } else if (localName.equals("groups")) {
                    is_subchannel_groups = true;
                } else if (localName.equals("isleaf")) {
                    is_subchannel_isleaf = true;
                } else if (localName.equals("channeltype")) {
                    is_subchannel_channeltype = true;
                }
            } else if (localName.equals("issue")) {
                // The issue element is only flagged; its text is discarded when it closes.
                is_issue = true;
            } else if (localName.equals("default")) {
                is_default = true;
            } else if (is_default) {
                if (localName.equals("id")) {
                    is_id = true;
                } else if (localName.equals("rssid")) {
                    is_rssid = true;
                } else if (localName.equals("title")) {
                    is_title = true;
                } else if (localName.equals("shorttitle")) {
                    is_shorttitle = true;
                } else if (localName.equals("litpic")) {
                    is_litpic = true;
                } else if (localName.equals("source")) {
                    is_source = true;
                } else if (localName.equals("writer")) {
                    is_writer = true;
                } else if (localName.equals("pubdate")) {
                    is_pubdate = true;
                } else if (localName.equals("description")) {
                    is_description = true;
                } else if (localName.equals("isfavorite")) {
                    is_isfavorite = true;
                } else if (localName.equals("column")) {
                    is_column = true;
                }
            } else if (localName.equals("body")) {
                // While is_body is set, every other start tag falls into the empty branch below,
                // so no other section can open until body closes.
                is_body = true;
            } else if (is_body) {
                // body内的标签只作为文本收集
            } else if (localName.equals("interested")) {
                is_interested = true;
            } else if (is_interested) {
                if (localName.equals("item")) {
                    // A fresh item is created at each item start, so url and name text always goes
                    // to the current item.
                    archiveInterested = new ArchiveInterestedItem();
                    is_item = true;
                } else if (is_item) {
                    if (localName.equals("url")) {
                        is_url = true;
                    } else if (localName.equals("name")) {
                        is_name = true;
                    }
                }
            } else if (localName.equals("images")) {
                is_images = true;
            } else if (is_images) {
                if (localName.equals("image")) {
                    is_image = true;
                    // Likewise a new image per image element, so its url, text and size fields
                    // belong to that image alone.
                    archiveImage = new ArchiveImage();
                } else if (is_image) {
                    if (localName.equals("url")) {
                        is_url = true;
                    } else if (localName.equals("content")) {
                        is_content = true;
                    } else if (localName.equals("thumb")) {
                        is_thumb = true;
                    } else if (localName.equals("description")) {
                        is_description = true;
                    } else if (localName.equals("t400")) {
                        is_t400 = true;
                    } else if (localName.equals("t300")) {
                        is_t300 = true;
                    } else if (localName.equals("t200")) {
                        is_t200 = true;
                    } else if (localName.equals("t100")) {
                        is_t100 = true;
                    }
                }
            }
        }
    }

    public void endElement(String uri, String localName, String qName)
            throws SAXException {
        // Mirrors the startElement chain: the section flag picks the branch and the closing
        // element's name picks the field to store.
        if (localName.equals("root")) {
            is_root = false;
        } else if (is_root) {
            if (localName.equals("channel")) {
                is_channel = false;
            } else if (is_channel) {
                if (localName.equals("id")) {
                    is_channel_id = false;
                    // Channel values are written straight into public fields of the archive's
                    // channel object.
                    this.archive.getChannel().id = buf.toString().trim();
                    buf.setLength(0);
                } else if (localName.equals("typename")) {
                    is_channel_typename = false;
                    this.archive.getChannel().title = buf.toString().trim();
                    // The channel title is also published to Globals.typename as a side effect of
                    // parsing.
                    Globals.typename = this.archive.getChannel().title;
                    buf.setLength(0);
                } else if (localName.equals("isleaf")) {
                    this.archive.getChannel().isLeaf = buf.toString().trim();
                    buf.setLength(0);
                } else if (localName.equals("mediaicon")) {
                    this.archive.getChannel().imageUrl = buf.toString().trim();
                    buf.setLength(0);
                } else if (localName.equals("logo")) {
                    // The channel has no field for its logo or index image; their text is
                    // dropped here, so it doesn't run into the next field.
                    is_channel_logo = false;
                    buf.setLength(0);
                } else if (localName.equals("indeximage")) {
                    is_channel_indeximage = false;
                    buf.setLength(0);
                } else if (localName.equals("desc")) {
                    // desc and groups under channel are cleared the same way, without being kept.
                    is_channel_desc = false;
                    buf.setLength(0);
                } else if (localName.equals("groups")) {
                    is_channel_groups = false;
                    buf.setLength(0);
                }
            } else if (localName.equals("subchannel")) {
                // Closing subchannel does not clear buf; trailing whitespace joins the next field
                // and is trimmed there.
                is_subchannel = false;
            } else if (is_subchannel) {
                if (localName.equals("id")) {
                    is_subchannel_id = false;
                    this.archive.getSubChannel().setId(buf.toString().trim());
                    buf.setLength(0);
                } else if (localName.equals("typename")) {
                    is_subchannel_typename = false;
                    this.archive.getSubChannel().setTypename(buf.toString().trim());
                    buf.setLength(0);
                } else if (localName.equals("logo")) {
                    is_subchannel_logo = false;
                    this.archive.getSubChannel().setLogo(buf.toString().trim());
                    buf.setLength(0);
                } else if (localName.equals("indeximage")) {
                    is_subchannel_indeximage = false;
                    // indeximage also goes through setLogo, so when both logo and indeximage
                    // appear, the one that closes later is kept.
                    this.archive.getSubChannel().setLogo(buf.toString().trim());
                    buf.setLength(0);
                } else if (localName.equals("desc")) {
                    is_subchannel_desc = false;
                    this.archive.getSubChannel().setDesc(buf.toString().trim());
                    buf.setLength(0);
                } else if (localName.equals("groups")) {
                    is_subchannel_groups = false;
                    this.archive.getSubChannel().setGroups(buf.toString().trim());
                    buf.setLength(0);
                } else if (localName.equals("isleaf")) {
                    is_subchannel_isleaf = false;
                    this.archive.getSubChannel().setIsleaf(buf.toString().trim());
                    buf.setLength(0);
                } else if (localName.equals("channeltype")) {
                    is_subchannel_channeltype = false;
                    this.archive.getSubChannel().setChannelType(buf.toString().trim());
                    buf.setLength(0);
                }
            } else if (localName.equals("issue")) {
                is_issue = false;
                buf.setLength(0);
            } else if (localName.equals("default")) {
                // Closing default does not clear buf either; whitespace after it reaches the next
                // field and is trimmed away.
                is_default = false;
            } else if (is_default) {
                if (localName.equals("id")) {
                    is_id = false;
                    this.archive.getArchiveDefault().id = buf.toString().trim();
                    buf.setLength(0);
                } else if (localName.equals("rssid")) {
                    is_rssid = false;
                    // An empty rssid leaves the archive's existing rssid in place instead of
                    // overwriting it with an empty string.
                    if(!buf.toString().trim().equals("")){
                        this.archive.getArchiveDefault().rssid = buf.toString().trim();
                    }
                    buf.setLength(0);
                } else if (localName.equals("title")) {
                    is_title = false;
                    this.archive.getArchiveDefault().title = buf.toString().trim();
                    buf.setLength(0);
                } else if (localName.equals("shorttitle")) {
                    is_shorttitle = false;
                    this.archive.getArchiveDefault().shorttitle = buf.toString().trim();
                    buf.setLength(0);
                } else if (localName.equals("litpic")) {
                    is_litpic = false;
                    this.archive.getArchiveDefault().litpic = buf.toString().trim();
                    buf.setLength(0);
                } else if (localName.equals("source")) {
                    is_source = false;
                    this.archive.getArchiveDefault().source = buf.toString().trim();
                    buf.setLength(0);
                } else if (localName.equals("writer")) {
                    is_writer = false;
                    this.archive.getArchiveDefault().writer = buf.toString().trim();
                    buf.setLength(0);
                } else if (localName.equals("pubdate")) {
                    is_pubdate = false;
                    // pubdate is stored as trimmed text; no date parsing happens here.
                    this.archive.getArchiveDefault().pubdate = buf.toString()
                            .trim();
                    buf.setLength(0);
                } else if (localName.equals("description")) {
                    is_description = false;
                    this.archive.getArchiveDefault().description = buf.toString().trim();
                    buf.setLength(0);
                } else if (localName.equals("isfavorite")) {
                    is_isfavorite = false;
                    this.archive.getArchiveDefault().isfavourite = buf.toString().trim();
                    buf.setLength(0);
                } else if (localName.equals("column")) {
                    is_column = false;
                    this.archive.getArchiveDefault().column = buf.toString().trim();
                    buf.setLength(0);
                }
            } else if (localName.endsWith("body")) {
                is_body = false;
                // 用这个来判断是否生成了body缓存
                try {
                    FileUtils files = new FileUtils();
                    String str = null;
                    // The body document is built and written only when no file exists at this
                    // id-based path; the parse below then looks for the MD5-named file.
                    if (!files.isExist(Globals.FILE_PATH_CACHE_XML + this.archive.getArchiveDefault().id + "body.xml")) {
                        // The buffered text is wrapped in body tags, and the two replaces turn a
                        // doctype into an h10 element. For example, <!DOCTYPE html PUBLIC "x.dtd">
                        // becomes <h10>html PUBLIC "x.dtd"</h10>, because a doctype declaration
                        // inside an element is not well-formed XML.
                        str = "<body>"
                                + buf.toString()
                                .trim()
                                .replace("!DOCTYPE ", "h10>")
                                .replace("dtd\"", "dtd\"</h10")
                                + "</body>";
                        // Clearing here keeps the body text out of the next field.
                        buf.setLength(0);
                        str = XmlTool.xmlAddTag(str, "p");
                        // 将body内容写入缓存文件
                        boolean isWritten = XmlTool.strToFile(str,
                                Globals.FILE_PATH_CACHE_XML + MD5.toMD5(this.archive.getArchiveDefault().id + "body.xml"));
                        // isWritten is only logged; if the write failed, the parse below falls
                        // back to str.
                        Log.d("html", " isWritten =  " + isWritten);
                    }
                    SAXParserFactory saxParserFactor = SAXParserFactory.newInstance();
                    SAXParser saxParser = saxParserFactor.newSAXParser();    // 创建解析器
                    XMLReader xmlReader = saxParser.getXMLReader();    // 从解析器中获取XMLReader
                    // Both external entity features are switched off before parsing, so entity
                    // declarations in the body do not make the reader load outside files or URLs.
                    xmlReader.setFeature("http://xml.org/sax/features/external-general-entities", false);
                    xmlReader.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
                    BodyHandler myHandler = new BodyHandler();
                    xmlReader.setContentHandler(myHandler);
                    // The cached file wins over the freshly built string; if the file is absent
                    // and str is null, nothing is parsed and listbody is taken from a handler that
                    // saw no input.
                    if (files.isExist(Globals.FILE_PATH_CACHE_XML + MD5.toMD5(this.archive.getArchiveDefault().id + "body.xml"))) {
                        Log.d("html", " judge isExistFile");
                        File file = new File(Globals.FILE_PATH_CACHE_XML + MD5.toMD5(this.archive.getArchiveDefault().id + "body.xml"));
                        FileInputStream fis = new FileInputStream(file);
                        // A SAXException from this parse is not caught here; it propagates out of
                        // endElement and aborts the outer parse, while configuration and I/O
                        // errors are only printed.
                        xmlReader.parse(new InputSource(fis));
                    } else if(str != null){
                        Log.d("html", " judge str != nul");
                        xmlReader.parse(new InputSource(new StringReader(str)));
                    }
                    Log.d("html", " judge    is have message ? ");
                    // listbody is replaced, not appended to, so a second body in the same document
                    // overwrites the first list.
                    listbody = myHandler.getListbody();

                } catch (ParserConfigurationException e) {
                    e.printStackTrace();
                } catch (IOException e) {
                    e.printStackTrace();
                }

            } else if (is_body) {
                // body内的标签只作为文本收集
            } else if (localName.endsWith("interested")) {
                // Closing interested returns later elements to the top-level branches.
                is_interested = false;
            } else if (is_interested) {
                if (localName.endsWith("item")) {
                    is_item = false;
                    // The item is added even if url or name never appeared, leaving those fields
                    // at their defaults.
                    this.archive.addListInterestedItem(archiveInterested);
                    buf.setLength(0);
                } else if (is_item) {
                    if (localName.endsWith("url")) {
                        is_url = false;
                        archiveInterested.url = buf.toString().trim();
                        buf.setLength(0);
                    } else if (localName.endsWith("name")) {
                        is_name = false;
                        archiveInterested.name = buf.toString().trim();
                        buf.setLength(0);
                    }
                }
            } else if (localName.equals("images")) {
                // Closing images likewise ends the image section without touching buf.
                is_images = false;
            } else if (is_images) {
                if (localName.equals("image")) {
                    is_image = false;
                    // Each image is added at its end tag, in document order, whether or not all of
                    // its fields were present.
                    this.archive.addListImageItem(archiveImage);
                    buf.setLength(0);
                } else if (is_image) {
                    if (localName.equals("url")) {
                        is_url = false;
						if(buf.toString().trim().contains("http://")){
							archiveImage.url = buf.toString().trim().substring(buf.toString().trim().lastIndexOf("http://"));
						} else {
							archiveImage.url = buf.toString().trim();
						}
                        buf.setLength(0);
                    } else if (localName.equals("content")) {
                        is_content = false;
                        // content, thumb and description have "\n" removed after trimming, so
                        // inner line feeds disappear but any "\r" stays.
                        archiveImage.content = buf.toString().trim().replace(
                                "\n", "");
                        buf.setLength(0);
                    } else if (localName.equals("thumb")) {
                        is_thumb = false;
                        archiveImage.thumb = buf.toString().trim().replace("\n", "");
                        buf.setLength(0);
                    } else if (localName.equals("description")) {
                        is_description = false;
                        archiveImage.description = buf.toString().trim()
                                .replace("\n", "");
                        buf.setLength(0);
                    } else if (localName.equals("t400")) {
                        is_t400 = false;
                        // The t400 to t100 values are stored trimmed only, with no newline
                        // removal.
                        archiveImage.t400 = buf.toString().trim();
                        buf.setLength(0);
                    } else if (localName.equals("t300")) {
                        is_t300 = false;
                        archiveImage.t300 = buf.toString().trim();
                        buf.setLength(0);
                    } else if (localName.equals("t200")) {
                        is_t200 = false;
                        archiveImage.t200 = buf.toString().trim();
                        buf.setLength(0);
                    } else if (localName.equals("t100")) {
                        is_t100 = false;
                        archiveImage.t100 = buf.toString().trim();
                        buf.setLength(0);
                    }
                }

            }
        }
    }

    public void characters(char[] ch, int start, int length) {
        // 在root节点内时，将文本追加到缓冲区
        if (is_root) {
            // Text is appended chunk by chunk, and SAX may split one text node across calls, so
            // fields are read only at end tags. For example, "\n  " before <id> and "12" inside it
            // build "\n  12", which the id end tag stores as "12".
            buf.append(ch, start, length);
        }
    }
}
