package com.valvoza.ui.utils;

import android.text.Html;
import android.text.SpannableString;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.method.LinkMovementMethod;
import android.text.method.MovementMethod;
import android.text.style.StyleSpan;
import android.text.style.URLSpan;
import android.text.util.Linkify;
import android.util.Patterns;
import android.widget.TextView;

import java.io.IOException;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.log4j.Logger;
import org.htmlcleaner.CleanerProperties;
import org.htmlcleaner.CleanerTransformations;
import org.htmlcleaner.ContentNode;
import org.htmlcleaner.HtmlCleaner;
import org.htmlcleaner.SimpleHtmlSerializer;
import org.htmlcleaner.TagNode;
import org.htmlcleaner.TagTransformation;

public class TextViewHtmlUtil
{
  private static Logger LOG = Logger.getLogger(TextViewHtmlUtil.class);

  private static HtmlCleaner s_htmlCleaner = createHtmlCleaner();

  //pattern help for uri detection
  private static final Pattern MODIFIED_URL_PATTERN = Pattern.compile(Patterns.WEB_URL.pattern().replace("\\_]", "\\_\\[\\]]"));

  /**
   * Will try to replace html that is not parsed correctly as html
   */
  public static String preProcess(String htmlSource)
  {
    if (LOG.isTraceEnabled())
    {
      LOG.trace("preProcess");
    }
    // A null htmlSource throws here, outside the try.
    String result = htmlSource.toString();
    // Steps run in order, and after an exception the result keeps the steps already done.
    // "<q>a</q>" becomes "&quot;a&quot;". The match is non-greedy, so each pair is replaced on its
    // own; "." stops at line breaks, so a quote spanning lines is left as it is.
    try
    {
      // Fix quote tags
      result = result.replaceAll("<q>(.*?)</q>", "&quot;$1&quot;");

      result = cleanTagsAndAttributes(result);

      result = fixURLparts(result);

    }
    catch (Exception ex)
    {
      LOG.error("preProcess FAILL!!", ex);
    }
    return result;
  }

  /**
   * Fix the URL parts by encoding the square brackets inside the urls
   * @param htmlString - html string to fix
   * @return html string with corrections in the url part
   */
  private static String fixURLparts(String htmlString)
  {
    Matcher urlMatcher = MODIFIED_URL_PATTERN.matcher(htmlString);

    while (urlMatcher.find())
    {
      String urlValue = urlMatcher.group();
      //replaced ] and [ with escape chars
      String encodedUrlValue = urlValue.replace("[", "%5B").replace("]", "%5D");

      if (!encodedUrlValue.equalsIgnoreCase(urlValue))
      {
        htmlString = htmlString.replace(urlValue, encodedUrlValue);

        //recreate the matcher
        urlMatcher = MODIFIED_URL_PATTERN.matcher(htmlString);
      }
    }
    return htmlString;
  }

  /**
   * Will try to remove the extra spaces between tags
   *
   * @param htmlContent - text to try and clean the extra stuff from
   * @return the spanable with spacing that minimizes the spaces
   */
  public static Spanned cleanExtraSpaces(SpannableStringBuilder htmlContent)
  {
    //for now lets remove all MULTIPLE SPACES LIKE THIS with only two lines
    int STATE = 0;
    int length = htmlContent.length();
    boolean markStartSpaceChar = false;
    int startSpacingIndex = 0;

    if (length < 2)
    {
      return htmlContent;
    }

    //scan the spanable to find extra spaces
    int index = 0;
    try
    {
      while (index < length - 1)
      {
        char currentChar = htmlContent.charAt(index);
        if ('\n' == currentChar || '\r' == currentChar)
        {
          if (markStartSpaceChar == false)
          {
            startSpacingIndex = index;
            markStartSpaceChar = true;
          }
        }
        else if (markStartSpaceChar == true)
        {
          //try to clean
          if (index > startSpacingIndex)
          {
            if (LOG.isTraceEnabled())
            {
              LOG.trace(String.format("try to put less spaceing here , from:%d to %d", startSpacingIndex + 1, index));
            }
            if (index - (startSpacingIndex + 1) > 1)
            {
              //lets leave only two lines betwwen spaces
              htmlContent.delete(startSpacingIndex + 2, index);
              index = startSpacingIndex + 2;
            }
            // length must follow the deletion so the loop bound and the later scans stay inside
            // the builder.
            length = htmlContent.length();
          }
          //turn off the flag
          markStartSpaceChar = false;
        }
        index ++;
      }
    }
    catch (Exception e)
    {
      LOG.error("error while trying to clean spacing", e);
    }


    //scan the beginning of the spanable
    index = 0;
    int numberExtraSpaces = 0;
    // All leading '\n' are removed, but not '\r'. For example, "\n\nHi" becomes "Hi". The scan
    // stops before the last character, so text made only of newlines keeps one.
    while ((STATE == 0) && (index < length - 1))
    {
      char currentChar = htmlContent.charAt(index);
      if (currentChar == '\n')
      {
        numberExtraSpaces ++;
        index ++;
      }
      else
      {
        STATE = 1;
      }
    }
    if (numberExtraSpaces > 0)
    {
      if (LOG.isTraceEnabled())
      {
        LOG.trace(String.format("cleanExtraSpaces() clean the extra spaces %d from the text beginning", numberExtraSpaces));
      }
      htmlContent.delete(0, numberExtraSpaces);
    }

    length = htmlContent.length();
    if (length < 2)
    {
      return htmlContent;
    }

    //scan the end of the spanable
    STATE = 0;
    index = length - 1;
    numberExtraSpaces = 0;
    while ((STATE == 0) && (index > 0))
    {
      char currentChar = htmlContent.charAt(index);
      if (currentChar == '\n')
      {
        numberExtraSpaces ++;
        index --;
      }
      else
      {
        STATE = 1;
      }
    }
    // Trailing '\n' are removed only when there are two or more, and then all of them go. "Hi\n\n"
    // becomes "Hi", while "Hi\n" stays.
    if (numberExtraSpaces > 1)
    {
      if (LOG.isTraceEnabled())
      {
        LOG.trace(String.format("cleanExtraSpaces() clean the extra spaces %d from the text end", numberExtraSpaces));
      }
      htmlContent.delete(length - numberExtraSpaces, length);
    }

    length = htmlContent.length();
    if (length < 2)
    {
      return htmlContent;
    }
    return htmlContent;
  }

  static String cleanTagsAndAttributes(String htmlBodyText)
  {
    //should clean the style attributes . there is font tag deprecated , and falsh tags
    if (LOG.isTraceEnabled())
    {
      LOG.trace("testHtmlClean()");
    }
    TagNode node = s_htmlCleaner.clean(htmlBodyText);

    SimpleHtmlSerializer htmlSerializer = new SimpleHtmlSerializer(s_htmlCleaner.getProperties());

    //switch the styled tags to font tags, p and div also get a br before them
    node = cleanPreTags(cleanStyle(cleanMsoObjects(node)));
    String resultHtml = null;
    try
    {
      resultHtml = htmlSerializer.getAsString(node);
    }
    catch (IOException ioe)
    {
      LOG.error("Error in Html serializer , return the html without the style clean!! ", ioe);
      resultHtml = htmlBodyText;
    }
    catch (Exception e)
    {
      LOG.error("Error in Html serializer , return the html without the style clean!! ", e);
      resultHtml = htmlBodyText;
    }
    return resultHtml;
  }

  private static TagNode cleanPreTags(TagNode node)
  {
    // Elements carrying a "PRE" attribute are rebuilt as pre elements too.
    List<TagNode> nodes = node.getElementListByName("pre", true);
    nodes.addAll(node.getElementListHavingAttribute("PRE", true));
    for (TagNode preNode : nodes)
    {
      String content = preNode.getText().toString();
      if (content != null && !content.isEmpty())
      {
        // split drops trailing empty lines ("a\n" gives ["a"]). Each line becomes a text node with
        // a BR between lines, so "a\nb" becomes "a", br, "b". Child tags and attributes of the old
        // pre are not carried over.
        String[] contentLines = content.split("\\n");
        if (contentLines != null && contentLines.length != 0)
        {
          TagNode newPreNode = new TagNode("pre");
          int i = 0;
          for (String contentLine : contentLines)
          {
            ContentNode newContentNode = new ContentNode(contentLine);
            newPreNode.insertChild(i++, newContentNode);
            if (contentLine != contentLines[contentLines.length - 1]) //if this isn't the last node then a BR is required
            {
              TagNode brNode = new TagNode("br"); //this is where we add the parts that make the spaces
              newPreNode.insertChild(i++, brNode);
            }
          }
          // The new pre is inserted before the old one is removed, so it takes the same position.
          preNode.getParent().insertChildBefore(preNode, newPreNode);
          preNode.removeFromTree();
        }
      }
    }
    return node;
  }

  private static CleanerTransformations createClearTagsTransformations()
  {
    CleanerTransformations transformations = new  CleanerTransformations();
    TagTransformation transformBlockquoteToDiv = new TagTransformation("blockquote", "div");
    transformations.addTransformation(transformBlockquoteToDiv);
    return transformations;
  }

  private static TagNode cleanMsoObjects(TagNode node)
  {
    List<TagNode> tagNodes = node.getElementListHavingAttribute("class", true);
    for (TagNode tagNode : tagNodes)
    {
      if (tagNode.getName().equalsIgnoreCase("p") ||
          tagNode.getName().equalsIgnoreCase("div") ||
          tagNode.getName().equalsIgnoreCase("span")
         )
      {
        String attributeValue = tagNode.getAttributes().get("class");
        // The match is case-sensitive, and the class only has to contain "MsoNormal".
        if (attributeValue != null && attributeValue.contains("MsoNormal"))
        {
          TagNode brNode = new TagNode("BR");
          tagNode.getParent().insertChildBefore(tagNode, brNode);
          tagNode.setName("pclass");
        }
      }
    }
    return node;
  }

  private static TagNode cleanStyle(TagNode node)
  {
    List<TagNode> tagNodes = node.getElementListHavingAttribute("style", true);
    //also collect the upper case STYLE attributes
    tagNodes.addAll(node.getElementListHavingAttribute("STYLE", true));

    for (TagNode tagNode : tagNodes)
    {
      if (tagNode.getName().equalsIgnoreCase("p") ||
          tagNode.getName().equalsIgnoreCase("div") ||
          tagNode.getName().equalsIgnoreCase("span")
         )
      {
        // Only the lowercase "style" value is read. Tags where it is null are skipped even if they
        // were collected for "STYLE".
        String attributes = tagNode.getAttributes().get("style");
        if (attributes == null)
        {
          continue;
        }

        //if we need to skip font style , because we have other consideration like handling fonts etc
        boolean hasSpecialFontStyle = false;

        // Declarations are matched by exact prefix with no space before the colon, and values keep
        // their spacing. For example, "color: red" sets color=" red", while "color : red" matches
        // nothing.
        String[] styleAttributes = attributes.split(";");
        for (String attribute : styleAttributes)
        {
          attribute = attribute.trim();
          if (attribute.startsWith("color:"))
          {
            tagNode.addAttribute("color", attribute.substring("color:".length()));
          }
          else if (attribute.startsWith("font-family:"))
          {
            //handle the wingdings font - replace its characters with the matching symbols
            if (isWindingsFont(attribute))
            {
              replcaeWindingsFont(tagNode);
              hasSpecialFontStyle = true;
              break;
            }
            else
            {
              tagNode.addAttribute("face", attribute.substring("font-family:".length()));
            }
          }
          else if (attribute.startsWith("font-size:"))
          {
            String fontSizeValue = attribute.substring("font-size:".length());

            tagNode.addAttribute("size",fontSizeValue);
          }
          else if (LOG.isTraceEnabled())
          {
            LOG.trace("unknown attribute: " + attribute);
          }
        }

        //if we replaced the winding font , the tag does not exists anymore
        if (hasSpecialFontStyle)
        {
          //the tag is also listed for "STYLE", drop its style so that visit skips it
          tagNode.removeAttribute("style");
          continue;
        }

        // A p or div with children gets a BR before it, and an empty one is dropped from the tree.
        // Every matching p, div or span is then renamed to font, carrying color, face and size.
        if (tagNode.getName().equalsIgnoreCase("p") || tagNode.getName().equalsIgnoreCase("div"))
        {
          //tags with children get a br before them, empty tags are removed
          if (tagNode.getChildren() != null && tagNode.getChildren().size() > 0)
          {
            TagNode brNode = new TagNode("BR");
            tagNode.getParent().insertChildBefore(tagNode, brNode);
          }
          else
          {
            tagNode.removeFromTree();
          }
        }
        //transtalet style tags to font.
        tagNode.setName("font");
        tagNode.removeAttribute("style");
      }
    }
    return node;
  }

  private static void replcaeWindingsFont(TagNode tagNode)
  {
    LOG.debug("replcaeWindingsFont() - in tag : "+tagNode.toString());
    StringBuffer windingsTextBuffer = tagNode.getText();
    // "K" expands to two characters, so the text length can grow.
    String textData = windingsTextBuffer.toString().replace('J', '\u263A').
        replace("K", ":|").
        replace('L', '\u2639').
        replace('\u00e0', '\u2794');
    // The tag and all its markup are replaced by one plain text node holding the mapped text.
    tagNode.getParent().insertChildBefore(tagNode, new ContentNode(textData));
    tagNode.removeFromTree();
  }

  private static boolean isWindingsFont(String attribute)
  {
    // Case-sensitive, with no space allowed after the colon, so "font-family: Wingdings" is not
    // matched. "font-family:Wingdings 2" is matched.
    if (attribute.startsWith("font-family:Wingdings"))
    {
      return true;
    }
    return false;
  }

  public static void activeLinks(TextView textView)
  {
    MovementMethod m = textView.getMovementMethod();
    // The movement method is replaced only when it is not already a LinkMovementMethod.
    if ((m == null) || !(m instanceof LinkMovementMethod))
    {
      textView.setMovementMethod(LinkMovementMethod.getInstance());
    }
  }


  /**
   * Linkifies the text of the text view while keeping the links it already has
   * @return if succeed !
   */
  public static boolean fixLinks(TextView textView)
  {
    if (textView == null)
    {
      return false;
    }

    CharSequence text = textView.getText();
    SpannableString textdata = new SpannableString(text);
    if (text == null)
    {
      return false;
    }
    Spanned spannedText = TextViewHtmlUtil.linkifyHtml(textdata, Linkify.ALL);
    textView.setText(spannedText);
    return true;
  }

  public static SpannableString fixLinks(SpannableString spannableString)
  {
    if (spannableString == null)
    {
      return spannableString;
    }
    Spanned spannedText = TextViewHtmlUtil.linkifyHtml(spannableString, Linkify.ALL);
    // The cast holds because linkifyHtml returns either the new SpannableString or this input.
    return (SpannableString)spannedText;
  }

  public static Spanned linkifyHtml(Spanned scr, int linkifyMask)
  {
    if (scr == null)
    {
      return null;
    }
    try
    {
      // This is where we'll work with Html text
      SpannableString buffer;

      // Find the links that are already set in the passed text
      URLSpan[] currentSpans = scr.getSpans(0, scr.length(), URLSpan.class);

      // Create a buffer with the parameter text
      buffer = new SpannableString(scr);
      // Attempt to fix the links in the parameter text
      Linkify.addLinks(buffer, linkifyMask);


      // Re-apply the spans that were originally in the text
      for (URLSpan span : currentSpans)
      {
        int end = scr.getSpanEnd(span);
        int start = scr.getSpanStart(span);

        // Linkify.addLinks with a nonzero mask removes existing URLSpans, so the original links
        // are put back at their original offsets.
        buffer.setSpan(span, start, end, 0);
      }

      return buffer;
    }
    catch (Exception ex)
    {
      //keep the original text when linkifying fails
      return scr;
    }

  }

  public static Spanned linkifyHtml(String html, int linkifyMask)
  {
    // Use Android's default conversion first
    Spanned scr = Html.fromHtml(html);
    // Links from anchor tags become URLSpans in fromHtml and are kept through linkifying.
    return linkifyHtml(scr, linkifyMask);

  }

  public static boolean diableLinks(TextView textView)
  {
    SpannableString textdata = new SpannableString(textView.getText());
    URLSpan[] spans = textdata.getSpans(0, textdata.length(), URLSpan.class);
    for (URLSpan span : spans)
    {
      textdata.removeSpan(span);
    }
    textView.setText(textdata);
    return spans.length > 0;
  }

  static HtmlCleaner createHtmlCleaner()
  {
    HtmlCleaner htmlCleaner = new HtmlCleaner();

    CleanerProperties cleanerProperties = htmlCleaner.getProperties();

    cleanerProperties.setAdvancedXmlEscape(true);
    cleanerProperties.setOmitXmlDeclaration(true);
    cleanerProperties.setOmitDoctypeDeclaration(false);
    cleanerProperties.setTranslateSpecialEntities(true);
    cleanerProperties.setTransResCharsToNCR(true);
    cleanerProperties.setRecognizeUnicodeChars(true);
    cleanerProperties.setIgnoreQuestAndExclam(true);
    cleanerProperties.setUseEmptyElementTags(false);
    // Pruned tags are dropped together with their content.
    cleanerProperties.setPruneTags("script,style,title");
    CleanerTransformations transformations = createClearTagsTransformations();
    htmlCleaner.setTransformations(transformations);
    return htmlCleaner;
  }

  /**
   * Will clean all the tags that the textview does not like , or we could not handle correctly
   */
  public static Spanned cleanUnsupportedSpans(Spanned text)
  {
    String textString = text.toString();
    SpannableString clonSpannable = new SpannableString(textString);

    StyleSpan[] styles = text.getSpans(0, text.length(), StyleSpan.class);
    for (StyleSpan span : styles)
    {
      // Only StyleSpans are copied; links, colors and every other span are dropped.
      clonSpannable.setSpan(span, text.getSpanStart(span), text.getSpanEnd(span), text.getSpanFlags(span));
    }

    return clonSpannable;
  }
}
