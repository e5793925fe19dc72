/*
 * Pulls the text of one named element out of an XML reply, such as the result element of a SOAP
 * response. Each public method lazily creates a pull parser that the instance keeps, points it at
 * the given stream with namespace processing off, and delegates to readBodyText or
 * readElementText. It then closes the stream. Because the parser is a shared field, calls on one
 * instance must not run at the same time. Parse errors are printed and give null instead of an
 * exception.
 */
package com.alnodex.free.booklibrary.net;

import java.io.IOException;
import java.io.InputStream;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlPullParserFactory;

public class XmlResponseParser {

    /**
     * Created only on first use, together with parser.
     */
    private XmlPullParserFactory factory;
    /**
     * One parser per instance; setInput on each call resets it to the new stream.
     */
    private XmlPullParser parser=null;
    private static final String ns = null;

    /**
     * Walks every event to the end of the document and returns the text held when the last closing
     * tag named elementName appeared, or "" if none did. Names are compared ignoring case and as
     * written, prefix included, because namespace processing is off.
     */
    private String readElementText(XmlPullParser parser, String elementName) throws IOException, XmlPullParserException {
        String result = "";
        String text = "";

        // Keeps the text of the last element named elementName
        for(int eventType = parser.getEventType();eventType != XmlPullParser.END_DOCUMENT;eventType = parser.next())
        {
            // getName is null for TEXT events, but the name is only read under START_TAG and
            // END_TAG.
            String name=parser.getName();
            switch(eventType)
            {
                case XmlPullParser.START_TAG:
                    // Any opening tag except body clears text, so the value kept is the last text
                    // after the latest opening tag: for <a>x</a> the end of a sees x, while for
                    // <a>x<b/></a> it sees "".
                    if(!name.equalsIgnoreCase("body")) {
                        text="";
                    }
                    break;
                case XmlPullParser.TEXT:
                    text=parser.getText();
                    break;
                case XmlPullParser.END_TAG:
                    if (!name.equalsIgnoreCase("body")) {
                        // A later matching element overwrites an earlier one, so with duplicates
                        // the last wins.
                        if(name.equalsIgnoreCase(elementName)) {
                            result=text;
                        }
                    }
                    break;
            }
        }

        return result;
    }

    /**
     * Follows the same rules as readElementText and is used by every public method except
     * parseElementByName.
     */
    private String readBodyText(XmlPullParser parser, String elementName) throws IOException, XmlPullParserException {

        String result = "";
        String text = "";

        // Keeps the text of the last closed element named elementName
        for(int eventType = parser.getEventType();eventType != XmlPullParser.END_DOCUMENT;eventType = parser.next())
        {
            String name=parser.getName();
            switch(eventType)
            {
                case XmlPullParser.START_TAG:
                    if(!name.equalsIgnoreCase("body"))
                        text="";
                    break;
                case XmlPullParser.TEXT:
                    // Each TEXT event replaces the stored text instead of adding to it.
                    text=parser.getText();
                    break;
                case XmlPullParser.END_TAG:
                    if (!name.equalsIgnoreCase("body")) {
                        // Matching ignores case, so the lower-case names passed by the callers
                        // match the reply's tag whatever its casing.
                        if(name.equalsIgnoreCase(elementName)) {
                            result=text;
                        }
                    }
                    break;
            }
        }

        return result;
    }

    public String parseSubLevelMessages(InputStream is) throws IOException, XmlPullParserException {
        // The factory and parser are created on the first call of any parse method and reused
        // afterwards.
        if (parser == null) {
            factory = XmlPullParserFactory.newInstance();
            parser = factory.newPullParser();
        }

        try
        {
            // With namespaces off, a name such as s:Body keeps its prefix, so the body checks in
            // the readers only match an unprefixed tag.
            parser.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, false);
            parser.setInput(is, "UTF-8");

            return readBodyText(parser,"getsublevelmessagesjsonresult");
        }
        catch(Exception e)
        {
            // Parse failures are caught here and return null; only parser creation or the close in
            // finally can throw to the caller.
            e.printStackTrace();
            return null;
        }
        finally
        {
            // The stream is closed whether parsing succeeded or failed.
            is.close();
        }

    }

    public String parseAddClientMessageResult(InputStream is) throws IOException, XmlPullParserException {
        if (parser == null) {
            factory = XmlPullParserFactory.newInstance();
            parser = factory.newPullParser();
        }

        try
        {
            parser.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, false);
            parser.setInput(is, "UTF-8");

            // Returns the text of the last addnewclientmessageresult element, or "" when the reply
            // has none.
            return readBodyText(parser,"addnewclientmessageresult");
        }
        catch(Exception e)
        {
            e.printStackTrace();
            return null;
        }
        finally
        {
            is.close();
        }

    }

    public String parseTopLevelMessages(InputStream is) throws IOException, XmlPullParserException {
        if (parser == null) {
            factory = XmlPullParserFactory.newInstance();
            parser = factory.newPullParser();
        }

        try
        {
            parser.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, false);
            parser.setInput(is, "UTF-8");

            return readBodyText(parser,"gettoplevelmessagesjsonresult");
        }
        catch(Exception e)
        {
            e.printStackTrace();
            return null;
        }
        finally
        {
            is.close();
        }

    }

    public String parseBookListResponse(InputStream is) throws IOException, XmlPullParserException {
        if (parser == null) {
            factory = XmlPullParserFactory.newInstance();
            parser = factory.newPullParser();
        }

        try
        {
            parser.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, false);
            parser.setInput(is, "UTF-8");

            // Returns the text of the last downloadbooklistresult element, or "" when the reply
            // has none.
            return readBodyText(parser,"downloadbooklistresult");
        }
        catch(Exception e)
        {
            e.printStackTrace();
            return null;
        }
        finally
        {
            is.close();
        }

    }

    public String parseAddBookResult(InputStream is) throws IOException, XmlPullParserException {
        if (parser == null) {
            factory = XmlPullParserFactory.newInstance();
            parser = factory.newPullParser();
        }

        try
        {
            parser.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, false);
            parser.setInput(is, "UTF-8");

            return readBodyText(parser,"addyqnewbookresult");
        }
        catch(Exception e)
        {
            e.printStackTrace();
            return null;
        }
        finally
        {
            is.close();
        }

    }

    public String parseEnterXResult(InputStream is) throws IOException, XmlPullParserException {
        if (parser == null) {
            factory = XmlPullParserFactory.newInstance();
            parser = factory.newPullParser();
        }

        try
        {
            parser.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, false);
            parser.setInput(is, "UTF-8");

            // Returns the text of the last enterxwithcresult element, so it reads replies to the
            // request SoapClient sends.
            return readBodyText(parser,"enterxwithcresult");
        }
        catch(Exception e)
        {
            e.printStackTrace();
            return null;
        }
        finally
        {
            is.close();
        }

    }

    public String parseAnnouncementsResult(InputStream is) throws IOException, XmlPullParserException {
        if (parser == null) {
            factory = XmlPullParserFactory.newInstance();
            parser = factory.newPullParser();
        }

        try
        {
            parser.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, false);
            parser.setInput(is, "UTF-8");

            return readBodyText(parser,"getanouncementsfreejsonresult");
        }
        catch(Exception e)
        {
            e.printStackTrace();
            return null;
        }
        finally
        {
            is.close();
        }

    }

    public String parseElement(InputStream is, String elementName) throws IOException, XmlPullParserException {
        if (parser == null) {
            factory = XmlPullParserFactory.newInstance();
            parser = factory.newPullParser();
        }

        try
        {
            parser.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, false);
            parser.setInput(is, "UTF-8");

            // elementName may be given in any case, since matching ignores case.
            return readBodyText(parser, elementName);
        }
        catch(Exception e)
        {
            e.printStackTrace();
            return null;
        }
        finally
        {
            is.close();
        }

    }

    public String parseElementByName(InputStream is, String elementName) throws IOException, XmlPullParserException {
        if (parser == null) {
            factory = XmlPullParserFactory.newInstance();
            parser = factory.newPullParser();
        }

        try
        {
            parser.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, false);
            parser.setInput(is, "UTF-8");

            // This is the only method that uses readElementText, and it returns the same text as
            // parseElement for the same input.
            return readElementText(parser, elementName);
        }
        catch(Exception e)
        {
            e.printStackTrace();
            return null;
        }
        finally
        {
            is.close();
        }

    }

}
