/*
 * Displays a string resource as formatted HTML in a scrolling TextView, with a back button that
 * closes the screen. The string is chosen by the host part of the launching intent's URI, which
 * start() builds from a resource ID. Any <~~name~> markers inside it are first replaced by other
 * string resources. Html.fromHtml then renders the result, with this activity acting as both image
 * getter and tag handler. When an <html> tag opens, handleTag wraps the parser's content handler
 * so that element names and attributes go into shared fields, <title> text becomes the activity
 * title, and getDrawable can size images from the current element.
 */
package com.selbelio;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.provider.Browser;
import android.text.Editable;
import android.text.Html;
import android.text.method.LinkMovementMethod;
import android.util.Log;
import android.view.View;
import android.widget.TextView;

import org.xml.sax.Attributes;
import org.xml.sax.ContentHandler;
import org.xml.sax.Locator;
import org.xml.sax.SAXException;
import org.xml.sax.XMLReader;

/**
 * Show short text information. Title of this Activity is taken from the &lt;title&gt; element of your text.<br>
 * String ID from your strings.xml file can use as URI host name for this Activity.<br>
 * For example:<br>
 *       TextInfoActivity.start(YourActivity.this, R.string.example_info);<br>
 * Want to display your text in another format, override function onGetText to do it.<br>
 * <br>
 * Allow use HTML-compatible tags in your text.<br>
 * Allow store other string constant in text. <br>
 * Tag &lt;~~string_id~&gt; will be replace by value of string constant "string_id".<br>
 * <br>
 * Images (HTML tags &lt;img &gt;) support:<br>
 * Put in "src" name of image from "drawable" resource folder with optional size of image<br>
 * ("width", "height") in pixels or in percent of the smaller screen side.<br>
 * Example:<br>
 * &lt;img src="icon" width="50%" height="50%"&gt;<br>
 */
public class TextInfoActivity extends Activity implements Html.ImageGetter,Html.TagHandler{
  static final String TAG="TextInfoActivity"; 
  private static final boolean LOG_en = false;
  private static final boolean LOGD_en = LOG_en || true;
  
  protected Resources mResources;
  protected TextView mTextView;
  /**
   * Attributes of the element being parsed, set by TextContentHandler.startElement and cleared at
   * each endElement; null before any element starts.
   */
  protected Attributes mElementAtts;
  protected String mElementName;
  /**
   * Pixel length that percentage image sizes refer to; set in onCreate before the text is parsed.
   */
  protected int mSize100;

  public static void start(Context context,int id_string){
    
    Resources res = context.getResources();
    String uri = res.getResourceName(id_string);
    
    // getResourceName gives "package:type/entry" and the substring keeps the slash, so for entry
    // example_info the URI becomes "<package>://example_info", with the entry name as its host.
    uri = context.getPackageName()+":/"+uri.substring(uri.lastIndexOf('/'));

    Intent intent = new Intent(Intent.ACTION_VIEW,Uri.parse(uri));
    intent.putExtra(Browser.EXTRA_APPLICATION_ID, context.getPackageName());
    context.startActivity(intent);
  }
  
  /**
   * Looks up the string whose entry name is the intent data's host; subclasses may override this
   * to supply other text. It never returns null: a missing URI or an unknown name yields a fixed
   * error message.
   */
  protected String onGetText(){
    Intent intent = getIntent();
    Uri data = intent.getData();
    String text=null;
    if(null!=data){
      int idString = mResources.getIdentifier(data.getHost(), "string", getPackageName());
      if(idString!=0){
        text = mResources.getString(idString); 
      }
    }
    if(null==text){
      text="Can't find text";
      Log.e(TAG,text);
    }
    return text;
  }
  
  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    
    Config.init(this);
    
    setContentView(R.layout.help);
    // This is 95% of the smaller screen side; for example, 1080x1920 gives 1026, so width="50%"
    // becomes 513 px.
    mSize100 = (int)(0.95f * Math.min(Config.getMetrics().widthPixels,Config.getMetrics().heightPixels));
    mResources = getResources();
    mTextView = (TextView)findViewById(R.id.textView1);
    mTextView.setMovementMethod(LinkMovementMethod.getInstance());
    mTextView.setScrollBarStyle(View.SCROLLBARS_OUTSIDE_INSET);
    // Markers are expanded before HTML parsing, so inserted strings may themselves contain tags.
    // mResources and mSize100 must already be set, because the parse calls getDrawable.
    String text = inflateResStrings(mResources, getPackageName(), onGetText());
    mTextView.setText(Html.fromHtml(text, this, this));

    View button = findViewById(R.id.back);
    button.setOnClickListener(new View.OnClickListener() {    
      public void onClick(View v) {
        finish();
      }
    });
  }
 

  
  /**
   * Copies text while replacing each <~~name~> with the string resource of that entry name in
   * packageName; for example, "a<~~app_name~>b" becomes "a", then that string, then "b". An
   * unknown name is inserted as the bare name and an empty name as nothing. A begin mark with no
   * later end mark leaves the rest copied unchanged. Inserted strings are not scanned again.
   */
  public static String inflateResStrings(Resources res,String packageName,String text){
    final String begin_mark = "<~~";
    final String end_mark = "~>";
    StringBuilder sbOut = new StringBuilder();
    int printed_off = 0;
    for(;printed_off < text.length();){
      int offb = text.indexOf(begin_mark,printed_off);
      // The end mark is searched from the begin mark itself, so "<~~>" counts as an empty marker
      // and is removed.
      int offe = text.indexOf(end_mark,offb);
      if(offb<0 || offe<=offb){
        sbOut.append(text.subSequence(printed_off, text.length()));
        printed_off = text.length() + 1;
        break;
      }
      sbOut.append(text.subSequence(printed_off, offb));
      printed_off = offe + end_mark.length();
      String sval="";
      offb+=begin_mark.length();
      if(offb<offe){
        sval = text.substring(offb,offe);
        String sret=sval;
        try{
          int id_str = res.getIdentifier(sval, "string", packageName);
          if(id_str!=0){
            sret = res.getString(id_str);
            
            if(null==sret){
              sret=sval;
            }
          }
        }catch (Throwable e) {
          Log.e(TAG,"Error while inflating the string '"+sval+"'",e);
        }
        if(null!=sret) sval = sret;
      }      
      sbOut.append(sval);     
    }
    text = sbOut.toString();
    return text;
  }
  
  /**
   * Reads an integer attribute of the current element, or returns def when there is no current
   * element, the attribute is absent or it fails to parse. A value ending in % is a percentage of
   * mSize100: with mSize100 1026, "30%" gives 307 (30*1026/100 = 307.8, truncated).
   */
  protected final int getElementAttributeInt(String attname, int def ){
    int ret = def;
    if(null!=mElementAtts){
      try{
        String sval = mElementAtts.getValue(attname);
        if(null!=sval){
          sval = sval.trim();
          if(sval.endsWith("%")){
            int per = Integer.parseInt(sval.substring(0, sval.length()-1));
            ret = (int)((per * mSize100)/100f);
          }else{
            ret = Integer.parseInt(sval);
          }
        }
      }catch (Throwable e) {
        Log.e(TAG,"Invalid attribute value attribute="+attname,e);
      }
    }
    return ret;
  }
  
  /**
   * SAX handler placed in front of the parser's own handler. It records each element's name and
   * attributes in the activity fields, diverts <title> text to the window title and forwards every
   * other event unchanged to ParentHandler.
   */
  protected class TextContentHandler implements ContentHandler{
    public final ContentHandler ParentHandler;
    
    TextContentHandler(ContentHandler parent){
      ParentHandler = parent;
    }

    public void characters(char[] ch, int start, int len)
        throws SAXException {
      // Title text goes to setTitle instead of ParentHandler, so it does not appear in the
      // rendered body.
      final boolean title = "title".equals(mElementName);
      
      if(title){
        setTitle(new String(ch,start,len));
      }
      else{
        ParentHandler.characters(ch, start, len);
      }
    }
    public void endDocument() throws SAXException {
      ParentHandler.endDocument();
      
    }
    public void endElement(String uri, String localName, String name)  throws SAXException {
      mElementAtts = null;
      mElementName = null;
      ParentHandler.endElement(uri, localName, name);
    }
    public void endPrefixMapping(String prefix) throws SAXException {
      ParentHandler.endPrefixMapping(prefix);
    }
    public void ignorableWhitespace(char[] ch, int start, int len)  throws SAXException {
      ParentHandler.ignorableWhitespace(ch, start, len);
    }
    public void processingInstruction(String target, String data) throws SAXException {
      ParentHandler.processingInstruction(target, data);
    }
    public void setDocumentLocator(Locator locator) {
      ParentHandler.setDocumentLocator(locator);
    }
    public void skippedEntity(String name) throws SAXException {
      ParentHandler.skippedEntity(name);
    }
    public void startDocument() throws SAXException {
      ParentHandler.startDocument();
    }
    public void startElement(String uri, String localName, String name, Attributes atts)  throws SAXException {
      // The fields are set before forwarding because the parent's handling of <img> calls
      // getDrawable, which reads mElementAtts through getElementAttributeInt.
      mElementAtts = atts;
      mElementName = localName;
      ParentHandler.startElement(uri, localName, name, atts);
    }
    public void startPrefixMapping(String prefix, String uri) throws SAXException {
      ParentHandler.startPrefixMapping(prefix, uri);
    }
    
  }
  
  
  

  /**
   * Only <html> is handled. Its opening installs a TextContentHandler over the current handler and
   * its closing restores ParentHandler, so the wrapping covers just the content between them;
   * other tags passed here are ignored.
   */
  public void handleTag(boolean opening, String tag, Editable output, XMLReader xmlReader) {
    if("html".equals(tag)){      
      if(opening){
        xmlReader.setContentHandler(new TextContentHandler(xmlReader.getContentHandler()));
      }else{
        TextContentHandler handle = (TextContentHandler)xmlReader.getContentHandler(); 
        xmlReader.setContentHandler(handle.ParentHandler);
      }
    }
  }

  /**
   * Resolves source as a drawable entry name and returns null if none exists. Bounds default to
   * the intrinsic size, overridden by the current <img> element's width and height, given in
   * pixels or percent.
   */
  public Drawable getDrawable(String source) {
    Drawable ret = null;
    int idDrawable = mResources.getIdentifier(source, "drawable", getPackageName());
    if(idDrawable!=0){
      ret = mResources.getDrawable(idDrawable); 
      int width = getElementAttributeInt("width",ret.getIntrinsicWidth());
      int height = getElementAttributeInt("height",ret.getIntrinsicHeight());
      ret.setBounds(0, 0, width , height);
    }
    return ret;
  }
}
