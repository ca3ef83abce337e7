package com.valvoza.ui.utils;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.apache.log4j.Logger;
import org.htmlcleaner.ContentNode;
import org.htmlcleaner.HtmlCleaner;
import org.htmlcleaner.SimpleHtmlSerializer;
import org.htmlcleaner.TagNode;

/**
 * Handle utilities related to the Html cleanups
 */
public class HtmlUtility
{
  private static Logger LOG = Logger.getLogger(HtmlUtility.class);

  private static final String BODY_TAG_NAME = "body";
  private static final String HEAD_TAG_NAME = "head";
  private static final String META_TAG_NAME = "meta";

  /**
   * Prepares the html for display in a web view: replaces the viewport meta tag,
   * adds the message style and appends the rescaling script.
   * @param htmlSource - html to prepare, in case of mail html
   * @param deviceDpi - the device dpi used in the viewport meta tag
   * @param viewPort - the initial scale used in the viewport meta tag
   * @param webviewWidth - the web view width passed to the rescaling script
   * @return the prepared html, the source html on stack overflow, or an empty string on failure
   */
  public static String getFitHtmlToWebview(String htmlSource,final int deviceDpi, final float viewPort, final int webviewWidth)
  {
    if (htmlSource == null)
    {
      return "";
    }
    if (LOG.isInfoEnabled())
    {
      LOG.info("getFitHtmlToWebview() - start fit HTMl to webview");
    }
    try
    {
      HtmlCleaner htmlCleaner = TextViewHtmlUtil.createHtmlCleaner();
      TagNode root = htmlCleaner.clean(htmlSource);
      // The cleaner drops the message's script elements; its event handler attributes go too,
      // so only the rescaling script below runs.
      List<TagNode> nodes = new ArrayList<TagNode>(root.getAllElementsList(true));
      nodes.add(root);
      for (TagNode node : nodes)
      {
        for (String name : new ArrayList<String>(node.getAttributes().keySet()))
        {
          if (name.toLowerCase(Locale.US).startsWith("on"))
          {
            node.removeAttribute(name);
          }
        }
      }

      // get(0) throws if no head element is found. The Exception catch below handles that and the
      // method returns "".
      TagNode headNode = (TagNode)root.getElementListByName(HEAD_TAG_NAME, false).get(0);

      // Existing viewport metas are removed first, so the one added below is the only viewport in
      // head.
      List<TagNode> metaNodes = headNode.getElementListByAttValue("name", "viewport", false, false);
      for (TagNode tagNode : metaNodes)
      {
        headNode.removeChild(tagNode);
      }

      TagNode metaTag = createFitToScreenHtmlMetaNode(deviceDpi, viewPort);
      headNode.addChild(metaTag);

      // The cleaner prunes style tags while parsing, so this style node survives only because it
      // is added after clean(). It is appended to the end of head, after the viewport meta.
      TagNode styleTag = createBodyStyleTag();
      headNode.addChild(styleTag);

      //lets find the body node and mark it as expanded
      TagNode bodyNode = (TagNode)root.getElementListByName(BODY_TAG_NAME, false).get(0);
      bodyNode.getChildren();
      bodyNode.addAttribute("class", "expanded");

      String result = nodeToString(htmlCleaner, root);

      //copy SCRIPT JAVA Normalization
      result = result.replace("</html>", String.format(Locale.US, HtmlUtilityConstants.MESSAGE_JS_NORMALIZATION, webviewWidth));

      return result;
    }
    catch (StackOverflowError soe)
    {
      // A deeply nested document can overflow the stack while cleaning or serializing. In that
      // case the unmodified source is returned, not "".
      LOG.error("getFitHtmlToWebview() - StackOverFlow exception.", soe);
      return htmlSource;
    }
    catch (Exception e)
    {
      LOG.error("Failed to parse HTML", e);
    }
    return "";
  }

  /**
   * The serializer takes the cleaner's properties, so output follows the same settings, such as
   * the omitted XML declaration.
   */
  private static final String nodeToString(HtmlCleaner clenaer, TagNode node) throws IOException
  {
    SimpleHtmlSerializer htmlSerializer = new SimpleHtmlSerializer(clenaer.getProperties());
    return htmlSerializer.getAsString(node);
  }

  private static TagNode createFitToScreenHtmlMetaNode(final int deviceDpi, final float viewPort)
  {
    TagNode metaTag = new TagNode(META_TAG_NAME);
    //add view port attribute
    metaTag.addAttribute("id", "meta-viewport");
    metaTag.addAttribute("name", "viewport");
    metaTag.addAttribute("content", getContentValueString(deviceDpi, viewPort));

    return metaTag;
  }

  /**
   * The style tag that will contain important code to fit the html to the screen
   */
  private static TagNode createBodyStyleTag()
  {
    TagNode styleNode = new TagNode("style");
    styleNode.addChild(new ContentNode(HtmlUtilityConstants.MESSAGE_CSS));
    return styleNode;
  }

  public static String getMetaDataAsText(int deviceDpi, float viewPort) throws IOException
  {
    TagNode metaTag = createFitToScreenHtmlMetaNode(deviceDpi, viewPort);
    HtmlCleaner htmlCleaner = TextViewHtmlUtil.createHtmlCleaner();
    return nodeToString(htmlCleaner, metaTag);
  }

  public static String getContentValueString(final int deviceDpi, final float viewPort)
  {
    // The scale is written with a dot whatever the default locale. For example, dpi 320 and scale
    // 1.5f give "target-densitydpi=320dpi, ...initial-scale=1.5 ,...".
    return String.format(
        Locale.US,
        HtmlUtilityConstants.META_CONTENT_VALUE,deviceDpi, viewPort);
  }

}
