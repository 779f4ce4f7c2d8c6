/*
 * Reads, builds and edits XML as plain strings by searching for '<', '>', '/' and quote
 * characters, with no parser. xmlGetElement cuts out one element, which the value, name and
 * attribute readers then pick apart. The editing methods return a new string, and return ""
 * instead of throwing when the markup they look for is missing. xmlAddAttr writes attributes as
 * name = "value", with spaces around '='; xmlGetAttr and xmlRemoveAttr search for that spacing.
 */
package com.welrenix.orange.util;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.StringReader;


public class XmlTool {

	public static String xmlGetElement(String xmlFile, String elementName) {
		return xmlGetElement(xmlFile, elementName, 0);
	}


	/**
	 * Counts matches of "<" + elementName whose next character is a space or '>', so "<bb" is not
	 * taken for "<b", and stops at the zero-based match no. Each pass drops the text up to the
	 * match. Returns "" for a negative index, empty input, too few matches or no end.
	 */
	public static String xmlGetElement(String xmlFile, String elementName,
			int no) {
		String tempBlock = xmlFile;
		String tempstring;
		int iPos = 0;
		int i = -1;
		int iEPos;
		if (no < 0 || xmlFile.equals("") || elementName.equals(""))
			tempstring = "";
		else {
			// Example: in "<a><b x=\"1\"/><b>v</b></a>" with name "b" and no 1, the second match
			// sets i to 1 and leaves tempBlock as ">v</b></a>".
			while (iPos != -1 && i < no) {
				iPos = tempBlock.indexOf("<" + elementName);
				if (iPos != -1) {
					if (tempBlock.charAt(elementName.length() + iPos + 1) == ' '
							|| tempBlock.charAt(elementName.length() + iPos
									+ 1) == '>') {
						i++;
					}
				}
				tempBlock = tempBlock.substring(elementName.length() + iPos
						+ 1);
			}
			if (iPos == -1) {
				tempstring = "";
			} else {
				iEPos = tempBlock.indexOf("/>");
				// A "/>" before the next '<' means the element closes itself, so only its tag is
				// returned.
				if (iEPos != -1 && iEPos < tempBlock.indexOf("<")) {
					tempstring = "<" + elementName
							+ tempBlock.substring(0, iEPos + 2);
				} else {
					// In the example "/b>" sits at 3, so the result is "<b" + ">v</b>" =
					// "<b>v</b>".
					iEPos = tempBlock.indexOf("/" + elementName + ">");
					if (iEPos == -1)
						tempstring = "";
					else
						tempstring = "<" + elementName
								+ tempBlock.substring(0, iEPos + elementName.length() + 2);
				}
			}
		}
		return tempstring;
	}


	/**
	 * Takes the text between the first '>' and the next '<', so "<b>v</b>" gives "v"; a
	 * self-closing tag gives "".
	 */
	public static String xmlGetElementValue(String element) {
		int iPos;
		String tempstring;
		iPos = element.indexOf(">");
		if (iPos == -1) {
			tempstring = "";
		} else if (iPos > 0 && element.charAt(iPos - 1) == '/') {
			tempstring = "";
		} else {
			element = element.substring(iPos + 1);
			iPos = element.indexOf("<");
			if (iPos == -1)
				tempstring = "";
			else
				tempstring = element.substring(0, iPos);
		}
		return tempstring;
	}


	/**
	 * Keeps attributes and any '/': "<b id = \"7\">" gives "b id = \"7\"", and "<a/>" gives "a/".
	 */
	public static String xmlGetElementName(String element) {
		int iPos;
		iPos = element.indexOf(">");
		if (iPos == -1)
			return "";
		else
			return element.substring(1, iPos);
	}


	public static String xmlGetAttr(String element, String name) {
		int iPos = 0;
		while (iPos != -1) {
			iPos = element.indexOf(name);
			if (iPos == -1) {
				break;
			} else if (element.charAt(name.length() + iPos) == ' ') {
				element = element.substring(iPos);
				break;
			} else {
				element = element.substring(name.length() + iPos);
			}
		}
		// For "<b id = \"7\">" and "id", the text is cut after the first quote to "7\">", then up
		// to the next quote, giving "7".
		if (iPos == -1)
			element = "";
		else {
			element = element.substring(element.indexOf("\"") + 1);
			element = element.substring(0, element.indexOf("\""));
		}
		return element;
	}


	public static String xmlAppendElement(String originalElem, String subElem) {
		int iPos;
		String tempstring;

		// Returns "" when there is no '/'.
		iPos = originalElem.lastIndexOf('/');
		if (iPos == -1)
			tempstring = "";
		else {
			// the closing tag takes the name alone, without the attributes or a trailing '/'
			String strName = xmlGetElementName(originalElem).split("[\\s/]")[0];
			// Self-closing case: "<a/>" with "<b/>" drops the "/>" and gives "<a><b/></a>".
			if (originalElem.charAt(iPos + 1) == '>') {
				tempstring = originalElem.substring(0,
						originalElem.length() - 2)
						+ ">" + subElem + "</" + strName + ">";
			} else {
				// The last '/' belongs to the closing tag: "<a></a>" keeps "<a>" before it, giving
				// "<a><b/></a>".
				tempstring = originalElem.substring(0, iPos - 1) + subElem
						+ "</" + strName + ">";
			}
		}
		return tempstring;
	}


	public static String xmlNewElement(String name) {
		return xmlNewElement(name, "");
	}


	public static String xmlNewElement(String name, String value) {
		return "<" + name + ">" + value + "</" + name + ">";
	}

	public static String xmlNewElement(String name, int value) {
		return "<" + name + ">" + value + "</" + name + ">";
	}


	/**
	 * Inserts before the first '>', or before "/>", so "<b/>" becomes "<b id = \"7\"/>".
	 */
	public static String xmlAddAttr(String element, String name, String value) {
		String tempstring;
		int iPos = element.indexOf(">");
		if (iPos == -1) {
			tempstring = "";
		} else {
			if (iPos > 0 && element.charAt(iPos - 1) == '/')
				iPos--;
			String head = element.substring(0, iPos);
			String tail = element.substring(iPos);
			tempstring = head + " " + name + " = " + "\"" + value + "\"" + tail;
		}

		return tempstring;
	}


	public static String xmlSetAttr(String element, String name, String value) {
		String tempstring;
		String head;
		String tail;
		int iPos, st, ed;

		while (true) {
			iPos = element.indexOf(">");
			if (iPos == -1) {
				tempstring = "";
				break;
			}

			if (iPos > 0 && element.charAt(iPos - 1) == '/')
				iPos--;

			head = element.substring(0, iPos);
			tail = element.substring(iPos);
			// Only the first tag is searched, and name matches as plain text anywhere in it.
			// Example: "<b id = \"7\">" set to "9" gives "<b id = \"9\">".
			iPos = head.indexOf(name);
			if (iPos == -1) {
				tempstring = "";
				break;
			}
			st = head.indexOf("\"", iPos);
			ed = head.indexOf("\"", st + 1);
			tempstring = head.substring(0, st + 1) + value
					+ head.substring(ed) + tail;
			break;
		}
		return tempstring;
	}


	/**
	 * Cuts the first occurrence of the found element's text; returns "" rather than element when
	 * it is absent.
	 */
	public static String xmlRemoveElement(String element, String name) {
		String subElement = xmlGetElement(element, name);
		if (subElement.equals(""))
			return "";
		else
			return element.substring(0, element.indexOf(subElement))
					+ element.substring(element.indexOf(subElement)
							+ subElement.length());
	}


	public static String xmlRemoveAttr(String element, String name) {
		String tempstring;
		String strReturn;
		int iPos;
		// An attribute with an empty value also yields "".
		if (xmlGetAttr(element, name).equals(""))
			tempstring = "";
		else {
			// The spaces around name match xmlAddAttr's format. Removing id from "<b id = \"7\" x
			// = \"1\">" gives "<b x = \"1\">".
			iPos = element.indexOf(" " + name + " ");
			strReturn = element.substring(0, iPos);
			element = element.substring(iPos);
			element = element.substring(element.indexOf("\"") + 1);
			tempstring = strReturn
					+ element.substring(element.indexOf("\"") + 1);
		}
		return tempstring;
	}

	/**
	 * Creates any missing parent directories, then copies in 1024-character chunks. FileWriter
	 * uses the platform default charset. An IOException is printed and returns false.
	 */
	public static boolean strToFile(String res, String filePath) {

		boolean flag = true;

		BufferedReader bufferedReader = null;
		BufferedWriter bufferedWriter = null;

		try {
			File distFile = new File(filePath);
			if (!distFile.getParentFile().exists())
				distFile.getParentFile().mkdirs();
			bufferedReader = new BufferedReader(new StringReader(res));
			bufferedWriter = new BufferedWriter(new FileWriter(distFile));
			char buf[] = new char[1024];
			int len;
			while ((len = bufferedReader.read(buf)) != -1) {
				bufferedWriter.write(buf, 0, len);
			}
			bufferedWriter.flush();
			bufferedReader.close();
			bufferedWriter.close();
		} catch (IOException e) {
			e.printStackTrace();
			return false;
		} finally {
			if (bufferedReader != null) {
				try {
					bufferedReader.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
			if (bufferedWriter != null) {
				try {
					bufferedWriter.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
		return flag;

	}

	/**
	 * Turns "&nbsp;" into two spaces, then wraps each text run that sits between '>' and a
	 * following opening tag or a trailing "</body>".
	 */
	public static String xmlAddTag(String element, String addTagName) {
		String tempstring = element;
		int endpos = 0;
		tempstring = tempstring.replace("&nbsp;", "  ").replace("&nbsp", "  ");
		// The bounds keep the look-back at i - 1 and the look-ahead at i + 1 inside the string,
		// and they are re-read as inserts grow it.
		for (int i = 1; i < tempstring.length() - 1; i++) {
			if ((tempstring.substring(i, i + 1).equals("<") && !tempstring
					.substring(i + 1, i + 2).equals("/"))
					|| tempstring.substring(i)
							.equals("</body>")) {
				if (!tempstring.substring(i - 1, i).equals(">")) {
					// Scans back to the nearest '>' after endpos. Example with tag p:
					// "<body>ab<br/>cd</body>" becomes "<body><p>ab</p><br/><p>cd</p></body>".
					for (int k = i - 1; k > endpos; k--) {
						if (tempstring.substring(k - 1, k).equals(">")) {
							// The closing tag is inserted first at i, so the opening insert at the
							// smaller k does not shift it.
							tempstring = insertString(tempstring, "</"
									+ addTagName + ">", i);
							tempstring = insertString(tempstring, "<"
									+ addTagName + ">", k);
							i += "<p></p>".length();
							endpos = i;
							break;
						}
					}

				}
			}

		}
		// An unchanged length is taken to mean nothing was wrapped. The offsets 6 and length - 7
		// equal the lengths of "<body>" and "</body>".
		if (tempstring.length() == element.length()) {
			tempstring = insertString(tempstring, "<" + addTagName + ">", 6);
			tempstring = insertString(tempstring, "</" + addTagName + ">",
					tempstring.length() - 7);
		}
		return tempstring;
	}

	private static String insertString(String element, String insrtstring,
			int pos) {
		return element.substring(0, pos) + insrtstring
				+ element.substring(pos);
	}

}
