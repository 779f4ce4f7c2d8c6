/*
 * Builds a list of Shop groups and one ShopRoot from a shop XML feed. buffer is cleared at each
 * start tag and read untrimmed at end tags. Each group yields a Shop whose channels come from its
 * datas block and whose recommend block holds Commend objects. Each Commend has its own list of
 * Sub items. The same recommend, commend and sub tags go to the shop or to ShopRoot's group-ad
 * fields, depending on isGroupAd. Objects are created in startElement and attached to their parent
 * in endElement, so the tag nesting must follow that parent order.
 */
package com.welrenix.orange.util.xmlUtil;

import com.welrenix.orange.entity.Commend;
import com.welrenix.orange.entity.Shop;
import com.welrenix.orange.entity.ShopChannel;
import com.welrenix.orange.entity.ShopRoot;
import com.welrenix.orange.entity.Sub;

import java.util.ArrayList;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

public class ShopParser extends DefaultHandler{

	/**
	 * Recreated in startDocument; getShop returns null before a parse has begun.
	 */
	private ArrayList<Shop> list = null;	//店铺列表
	private Shop shop = null;	//店铺 item
	private ShopChannel shopChannel = null;	//频道
	private StringBuffer buffer = new StringBuffer();
	private ArrayList<ShopChannel> channelList = null;
	private ArrayList<Commend> commendList = null;
	private ArrayList<Sub> subList = null;
	private Sub sub = null;	//子 item
	private Commend commend = null;	//commend item
	
	//导航图 组 广告
	private ArrayList<Commend> groupCommendList = null;
	private ArrayList<Sub> groupSubList = null;
	private Sub groupSub = null;
	private Commend groupCommend = null;
	/**
	 * Set only when a groups element closes and never cleared. Only recommend, commend and sub
	 * elements after </groups> go to the group-ad fields; earlier ones go to the current shop.
	 */
	private boolean isGroupAd;
	/**
	 * Created once per instance in the initializer rather than in startDocument, so a second parse
	 * with the same handler writes into the same ShopRoot.
	 */
	private ShopRoot shopRoot;
	
	{
		shopRoot = new ShopRoot();
	}
	
	@Override
	public void characters(char[] ch, int start, int length)
			throws SAXException {
		super.characters(ch, start, length);
		buffer.append(ch, start, length);
	}

	@Override
	public void endDocument() throws SAXException {
		super.endDocument();
	}

	@Override
	public void endElement(String uri, String localName, String qName)
			throws SAXException {
		super.endElement(uri, localName, qName);
		if(localName.equals("gname")){
			shop.gname = buffer.toString();
		}else if(localName.equals("gdesc")){
			shop.gdesc = buffer.toString();
		}else if(localName.equals("gtype")){
			shop.gtype = buffer.toString();
		}else if(localName.equals("glogo")){
			shop.glogo = buffer.toString();
		}else if(localName.equals("gurl")){
			shop.gurl = buffer.toString();
		}//sub 
		else if(localName.equals("title")){
			if(isGroupAd){
				groupSub.title = buffer.toString();
			}else{
				sub.title = buffer.toString();
			}
		}else if(localName.equals("litpic")){
			if(isGroupAd){
				groupSub.litpic = buffer.toString();
			}else{
				sub.litpic = buffer.toString();
			}
		}else if(localName.equals("height")){
			if(isGroupAd){
				groupSub.height = buffer.toString();
			}else{
				sub.height = buffer.toString();
			}
		}else if(localName.equals("width")){
			if(isGroupAd){
				groupSub.width = buffer.toString();
			}else{
				sub.width = buffer.toString();
			}
		}else if(localName.equals("type")){
			if(isGroupAd){
				groupSub.type = buffer.toString();
			}else{
				sub.type = buffer.toString();
			}
		}else if(localName.equals("curl")){
			if(isGroupAd){
				groupSub.curl = buffer.toString();
			}else{
				sub.curl = buffer.toString();
			}
		}else if(localName.equals("sub")){
			// A Sub joins the list opened by the enclosing commend start tag, and commend takes
			// that list as its subList when it closes.
			if(isGroupAd){
				groupSubList.add(groupSub);
			}else{
				subList.add(sub);
			}
		}else if(localName.equals("commend")){
			if(isGroupAd){
				groupCommend.subList = groupSubList;
				groupCommendList.add(groupCommend);
			}else{
				commend.subList = subList;
				commendList.add(commend);
				
			}

		}else if(localName.equals("recommend")){
			// In group mode the whole commend list goes to ShopRoot rather than to a shop.
			if(isGroupAd){
				shopRoot.groupCommendList = groupCommendList;
			}else{
				shop.commendList = commendList;
				
			}
		}else if(localName.equals("typename")){
			shopChannel.typename = buffer.toString();
		}else if(localName.equals("isleaf")){
			shopChannel.isleaf = buffer.toString();
		}else if(localName.equals("mediaicon")){
			shopChannel.mediaicon = buffer.toString();
		}else if(localName.equals("logo")){
			shopChannel.logo = buffer.toString();
		}else if(localName.equals("indeximage")){
			shopChannel.indeximage = buffer.toString();
		}else if(localName.equals("parentid")){
			shopChannel.parentid = buffer.toString();
		}else if(localName.equals("url")){
			// Any url close writes to the current shopChannel.
			shopChannel.url = buffer.toString();
		}else if(localName.equals("subscribe")){
			shopChannel.subscribe = buffer.toString();
		}else if(localName.equals("weekupdate")){
			shopChannel.weekupdate = buffer.toString();
		}else if(localName.equals("description")){
			shopChannel.description = buffer.toString();
		}else if(localName.equals("channel")){
			// Channels go into the list opened at the datas start, which the datas close then
			// assigns to the shop.
			channelList.add(shopChannel);
		}else if(localName.equals("datas")){
			shop.shopChannel = channelList;
		}else if(localName.equals("group")){
			// A shop is added only when group closes, after its datas and recommend blocks have
			// been attached.
			list.add(shop);
		}else if(localName.equals("groups")){	//导航图 广告
			isGroupAd = true;
		}else if(localName.equals("root")){
			
		}

	}

	@Override
	public void startDocument() throws SAXException {
		super.startDocument();
		list = new ArrayList<Shop>();
	}

	@Override
	public void startElement(String uri, String localName, String qName,
			Attributes attributes) throws SAXException {
		super.startElement(uri, localName, qName, attributes);
		buffer.setLength(0);
		if(localName.equals("group")){
			shop = new Shop();
		}else if(localName.equals("datas")){
			channelList = new ArrayList<ShopChannel>();
		}else if(localName.equals("channel")){
			shopChannel = new ShopChannel();
			// Channel id and type come from attributes, not from child tags.
			shopChannel.id = attributes.getValue("id");
			shopChannel.type = attributes.getValue("type");
		}else if(localName.equals("recommend")){
			if(isGroupAd){
				groupCommendList = new ArrayList<Commend>();
			}else{
				commendList = new ArrayList<Commend>();
			}
		}else if(localName.equals("commend")){
			if(isGroupAd){
				groupSubList = new ArrayList<Sub>();
				groupCommend = new Commend();
			}else{
				subList = new ArrayList<Sub>();
				commend = new Commend();
			}
		}else if(localName.equals("sub")){
			if(isGroupAd){
				groupSub =  new Sub();
				groupSub.cid = attributes.getValue("cid");
			}else{
				sub = new Sub();
				sub.cid = attributes.getValue("cid");
			}
		}
	}
	
	public ArrayList<Shop> getShop(){
		return list;
	}
	
	public ShopRoot getShopRoot(){
		return shopRoot;
	}

}
