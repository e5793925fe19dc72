/*
 * Converts the library's book, borrower, category and borrow-record lists to and from XML, and
 * writes borrow records as CSV. Each public parse method feeds a UTF-8 stream to one pull parser
 * held by the instance and passes it to a private loop that builds the list of rows. The stream is
 * closed afterwards, and null is returned if anything in the parse throws. Every loop follows the
 * same pattern: a row start tag creates the object, a field's text is kept until that field's end
 * tag sets it on the object, and the row end tag adds the object to the list. The ...ToXml methods
 * write tables with one element per field, which the parse method for the same row tag can read
 * back.
 */
package com.alnodex.free.booklibrary.net;

import android.util.Xml;

import com.alnodex.free.booklibrary.BookRecord;
import com.alnodex.free.booklibrary.BorrowRecord;
import com.alnodex.free.booklibrary.Borrower;
import com.alnodex.free.booklibrary.NamedItem;

import java.io.IOException;
import java.io.InputStream;
import java.io.StringWriter;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlPullParserFactory;
import org.xmlpull.v1.XmlSerializer;

/**
 * Apart from the constant, the only state is the lazily made parser and its factory, so the writer
 * methods need no setup before use.
 */
public class BookLibraryXml {
    /**
     * Set in the same place as parser and used nowhere else, only to build that parser.
     */
    private XmlPullParserFactory factory;
    private static final String nullValue = null;
    /**
     * Created by whichever public parse method runs first and reused by all later calls; each
     * call's setInput resets it to the start of the new stream.
     */
    private XmlPullParser parser = null;
    
    /**
     * Collects NamedItem rows from CategoryRecordItemRow elements and reads their id and name
     * children. As in every loop here, element names are compared ignoring case.
     */
    private List parseCategories(XmlPullParser parser) throws IOException, XmlPullParserException{
    	List<NamedItem> list = new ArrayList<NamedItem>();
    	NamedItem retrieval = null;
        // Right after setInput the current event is START_DOCUMENT, and the loop moves forward
        // with next() until END_DOCUMENT.
        int eventType = parser.getEventType();
        String text = "";
        while (eventType != XmlPullParser.END_DOCUMENT) {
          String name = parser.getName();
          switch(eventType) {
          case XmlPullParser.START_TAG:
            // Any start tag other than the row tag clears text, so an empty field such as <name/>
            // ends with "" rather than the whitespace or value left over from the element before
            // it.
            if (name.equalsIgnoreCase("categoryrecorditemrow")) {
              retrieval = new NamedItem();
            } else
            	text = "";
            break;
          case XmlPullParser.TEXT:
        	  // TEXT events also carry the indentation between elements, but the next start tag
        	  // clears that whitespace before any field end tag can read it.
        	  text = parser.getText();
            break;
          case XmlPullParser.END_TAG:
              // A row enters the list only at its end tag, after all its fields have been set.
              if(name.equalsIgnoreCase("categoryrecorditemrow")){
            	  if(retrieval != null) {
                	  list.add(retrieval);
                  }
              } else if(name.equalsIgnoreCase("id")) {
            	  // Field elements must sit inside a row, because their values go onto the current
            	  // row object. Integer.valueOf throws on "" or non-numeric text, and the public
            	  // wrapper catches that and returns null for the whole document, so <id></id>
            	  // gives null rather than a partial list.
            	  retrieval.setId(Integer.valueOf(text));            	  
              } else if(name.equalsIgnoreCase("name")) {
            	  retrieval.setName(text);
              }
            	  
            
          }
          eventType = parser.next();
        }
        return list;

    }

    /**
     * Builds one BorrowRecord for each BorrowBookRecordItemRow. When convDates is true, due and
     * returned dates of the form day/Mon/year are rewritten into the "yyyy-MM-dd HH:mm:ss.SSS"
     * form before they are stored.
     */
    private List parseBorrowRecords(XmlPullParser parser, boolean convDates) throws IOException, XmlPullParserException{
        List<BorrowRecord> list = new ArrayList<BorrowRecord>();
        BorrowRecord retrieval = null;
        int eventType = parser.getEventType();
        String text = "";
        while (eventType != XmlPullParser.END_DOCUMENT) {
          String name = parser.getName();
          switch(eventType) {
          case XmlPullParser.START_TAG:
            if (name.equalsIgnoreCase("borrowbookrecorditemrow")) {
              retrieval = new BorrowRecord();
            } else
            	text = "";
            break;
          case XmlPullParser.TEXT:
            text = parser.getText();
            break;
          case XmlPullParser.END_TAG:
            if(name.equalsIgnoreCase("borrowbookrecorditemrow")){
            	if(retrieval != null) {
                	list.add(retrieval);
                    }
            } else if(name.equalsIgnoreCase("id")) {
            	// id, contactid and bookid must hold integers, since one unreadable value makes
            	// the public parseBorrowRecords return null.
            	retrieval.setId(Integer.valueOf(text));
            } else if(name.equalsIgnoreCase("contactid")) {
            	retrieval.setContactId(Integer.valueOf(text)); 
            } else if(name.equalsIgnoreCase("bookid")) {
            	retrieval.setBookId(Integer.valueOf(text));
            } else if(name.equalsIgnoreCase("bookname")) {
            	retrieval.setBookName(text);
            } else if(name.equalsIgnoreCase("contactname")) {
            	retrieval.setContactName(text);
            } else if(name.equalsIgnoreCase("bookbarcode")) {
            	retrieval.setBarcode(text);
            } else if(name.equalsIgnoreCase("duedate")) {
            	// day/Mon/year dates are converted to the timestamp format
            	if((text.indexOf("/") != -1) && convDates) {
            		int day;
            		int month;
            		int year;
            		// Example: "5/Mar/2021" splits into "5", "Mar" and "2021", and parseMonth
            		// gives Calendar.MARCH, which is 2. Text with a slash but not three parts,
            		// such as "5/3", is stored unchanged.
            		String [] parts = text.split("/");
            		if(parts.length == 3) {
            			// A day or year that is not numeric throws NumberFormatException, which
            			// ends the whole parse with null.
            			day = Integer.valueOf(parts[0]);
            			month = this.parseMonth(parts[1]);
            			year = Integer.valueOf(parts[2]);
            			Calendar mycal = Calendar.getInstance();
                        SimpleDateFormat sdf2 = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS");
            			// Calendar.set(year, month, day) changes only those three fields, so the
            			// hours, minutes, seconds and milliseconds stay at the current time read
            			// by Calendar.getInstance. The example above therefore gives "2021-03-05"
            			// followed by the clock time.
            			mycal.set(year, month, day);
            			text = sdf2.format(mycal.getTime());
            		}
            		                		
            	}
            	// The due date is stored exactly as read or converted, with no trimming.
            	retrieval.setDueDate(text);
            } else if(name.equalsIgnoreCase("returneddate")) {
            	if((text.indexOf("/") != -1) && convDates) {
            		int day;
            		int month;
            		int year;
            		String [] parts = text.split("/");
            		if(parts.length == 3) {
            			day = Integer.valueOf(parts[0]);
            			month = this.parseMonth(parts[1]);
            			year = Integer.valueOf(parts[2]);
            			Calendar mycal = Calendar.getInstance();
                        SimpleDateFormat sdf2 = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS");
            			mycal.set(year, month, day);
            			text = sdf2.format(mycal.getTime());
            		}
            		                		
            	}
                // Unlike the due date, the returned date is trimmed, so padding spaces or line
                // breaks around it are dropped.
                retrieval.setReturnedDate(text.trim());
            	
            } else if(name.equalsIgnoreCase("returned")) {
            	boolean ret;
            	try {
            		// Boolean.valueOf gives true only for "true" in any case and false for
            		// anything else, "" included, so a missing or odd value reads as not returned.
            		ret = Boolean.valueOf(text);	
            	} catch(Exception e) {
            		ret = false;
            	}
            	
            	retrieval.setReturned(ret);
            } else if(name.equalsIgnoreCase("created")) {
            	// The created date is never converted, whatever convDates is.
            	retrieval.setCreatedDate(text);
            } else if(name.equalsIgnoreCase("duedateinms")) {
            	    
            } else if(name.equalsIgnoreCase("returneddateinms")) {
            	    
            }
            break;
          default:
          }
          eventType = parser.next();
        }
        return list;
    	
    }
    
    /**
     * Reads the full borrower form that contactItemsToXml writes: ContactItemRow elements with
     * name, address, phone, email, class, barcode and deposit children. It is reached through
     * parseFullContactItems.
     */
    private List parseContactItems(XmlPullParser parser) throws IOException, XmlPullParserException{
    	 List<Borrower> list = new ArrayList<Borrower>();
    	 Borrower retrieval = null;
    	 int eventType = parser.getEventType();
    	 String text = "";
    	 while (eventType != XmlPullParser.END_DOCUMENT) {
              String name = parser.getName();
              switch(eventType) {
              case XmlPullParser.START_TAG:
                if (name.equalsIgnoreCase("contactitemrow")) {
                  retrieval = new Borrower();
                } else
                	text = "";
                break;
              case XmlPullParser.TEXT:
                text = parser.getText();
                break;
              case XmlPullParser.END_TAG:
                if(name.equalsIgnoreCase("contactitemrow")){
                	if(retrieval != null) {
                    	list.add(retrieval);
                        }
                } else if(name.equalsIgnoreCase("id")) {
                	retrieval.setId(Integer.valueOf(text));                 
                } else if(name.equalsIgnoreCase("name")) {
                	retrieval.setName(text);
                	
                } else if(name.equalsIgnoreCase("nokname")) {
                	retrieval.setNokName(text);
                	
                } else if(name.equalsIgnoreCase("address1")) {
                	retrieval.setAddress1(text);
                	
                } else if(name.equalsIgnoreCase("address2")) {
                	retrieval.setAddress2(text);
                	
                } else if(name.equalsIgnoreCase("address3")) {
                	retrieval.setAddress3(text);                 
                	
                } else if(name.equalsIgnoreCase("city")) {
                	retrieval.setCity(text);
                	
                } else if(name.equalsIgnoreCase("county")) {
                	retrieval.setCounty(text);
                	
                } else if(name.equalsIgnoreCase("postcode")) {
                	retrieval.setPostcode(text);
                	
                } else if(name.equalsIgnoreCase("directline")) {
                	retrieval.setDirectLine(text);
                	
                } else if(name.equalsIgnoreCase("mobile")) {
                	retrieval.setMobile(text);
                	
                } else if(name.equalsIgnoreCase("email")) {
                	retrieval.setEmail(text);
                	
                } else if(name.equalsIgnoreCase("teacher")) {
                	retrieval.setTeacher(text);
                	
                } else if(name.equalsIgnoreCase("teacheremail")) {
                	retrieval.setTeacherEmail(text);
                	
                } else if(name.equalsIgnoreCase("stuclass")) {
                	retrieval.setStuClass(text);
                	
                } else if(name.equalsIgnoreCase("barcode")) {
                	retrieval.setBarcode(text);
                	
                } else if(name.equalsIgnoreCase("deposit")) {
                	double deposit;
                	try {
                		// A deposit that Double.valueOf cannot read, such as "" from an empty
                		// element or "n/a", becomes 0.0. A bad deposit therefore does not end the
                		// parse, as a bad id would.
                		deposit = Double.valueOf(text);
                	} catch (Exception e) {
                		deposit = 0.0;
                	}
                	retrieval.setDeposit(deposit);
                	            
                }
              }
              eventType = parser.next();
            }
            return list;

    }
    
    /**
     * Reads a shorter borrower form under the same ContactItemRow tag but with other child names.
     * pupilsname, class, parent and tel fill the name, class, next-of-kin name and direct line. No
     * id is read, so each Borrower keeps the id it was constructed with.
     */
    private List parseContactSummaries(XmlPullParser parser) throws IOException, XmlPullParserException{
   	 List<Borrower> list = new ArrayList<Borrower>();
   	 Borrower retrieval = null;
   	 int eventType = parser.getEventType();
   	 String text = "";
   	 while (eventType != XmlPullParser.END_DOCUMENT) {
             String name = parser.getName();
             switch(eventType) {
             case XmlPullParser.START_TAG:
               // The row tag matches the full form, so only the child names decide which form a
               // document is in. The names contactItemsToXml writes mostly do not match here, so
               // its output should be read with parseFullContactItems.
               if (name.equalsIgnoreCase("contactitemrow")) {
                 retrieval = new Borrower();
               } else
               	text = "";
               break;
             case XmlPullParser.TEXT:
               text = parser.getText();
               break;
             case XmlPullParser.END_TAG:
               if(name.equalsIgnoreCase("contactitemrow")){
               	if(retrieval != null) {
                   	list.add(retrieval);
                       }
               } else if(name.equalsIgnoreCase("pupilsname")) {
            	   retrieval.setName(text);
                   
            } else if(name.equalsIgnoreCase("class")) {
            	retrieval.setStuClass(text);
            	
            } else if(name.equalsIgnoreCase("teacher")) {
                retrieval.setTeacher(text);
                	
           } else if(name.equalsIgnoreCase("teacheremail")) {
               retrieval.setTeacherEmail(text);
               	
            } else if(name.equalsIgnoreCase("parent")) {
               	retrieval.setNokName(text);
            	
               
               	
            } else if(name.equalsIgnoreCase("email")) {
               	retrieval.setEmail(text);
               
            } else if(name.equalsIgnoreCase("tel")) {
               	retrieval.setDirectLine(text);
             	
               	            
               }
             }
             eventType = parser.next();
           }
           return list;

   }
    
    /**
     * Builds BookRecord rows from BookItemRow elements, the form bookItemsToXml writes. Tags
     * written as ISBN and withCD match the lower-case names here because the comparison ignores
     * case.
     */
    private List parseBookItems(XmlPullParser parser) throws IOException, XmlPullParserException{
        List<BookRecord> list = new ArrayList<BookRecord>();
        BookRecord retrieval = null;
        int eventType = parser.getEventType();
        String text = "";
        while (eventType != XmlPullParser.END_DOCUMENT) {
          String name = parser.getName();
          switch(eventType) {
          case XmlPullParser.START_TAG:
            if (name.equalsIgnoreCase("bookitemrow")) {
              retrieval = new BookRecord();
            } else
            	text = "";
            break;
          case XmlPullParser.TEXT:
            text = parser.getText();
            break;
          case XmlPullParser.END_TAG:
            if(name.equalsIgnoreCase("bookitemrow")){
            	if(retrieval != null) {
                	list.add(retrieval);
                    }
            } else if(name.equalsIgnoreCase("category")) {
            	retrieval.setCategory(text);
            } else if(name.equalsIgnoreCase("bookid")) {
            	retrieval.setBookId(text);
            } else if(name.equalsIgnoreCase("barcode")) {
            	retrieval.setBarcode(text);
            } else if(name.equalsIgnoreCase("title")) {
            	retrieval.setBookName(text);
            } else if(name.equalsIgnoreCase("entitle")) {
            	retrieval.setChineseName(text);
            } else if(name.equalsIgnoreCase("file")) {
            	retrieval.setFileName(text);
            } else if(name.equalsIgnoreCase("id")) {
            	// The record id goes through IntegerParser rather than Integer.valueOf, and its
            	// result is set without the null check used for pages, year and gid below.
            	retrieval.setRecordId(IntegerParser.parseInteger(text));
            } else if(name.equalsIgnoreCase("price")) {
                retrieval.setPrice(text); 
            } else if(name.equalsIgnoreCase("original")) {
            	// Empty text counts as original, and any other text is original unless it equals
            	// "translated" ignoring case. So "Translated", which bookItemsToXml writes for
            	// non-originals, reads back as false, and "Original" reads back as true.
            	retrieval.setOriginal(((text == null) || (text.length() <= 0)) ? true:(!text.toLowerCase().equals("translated")));
            } else if(name.equalsIgnoreCase("author")) {
            	retrieval.setAuthor(text);
            } else if(name.equalsIgnoreCase("translator")) {
            	retrieval.setTranslator(text);	
            } else if(name.equalsIgnoreCase("isbn")) {
            	retrieval.setIsbn(text);
            } else if(name.equalsIgnoreCase("publisher")) {
            	retrieval.setPublisher(text);
            } else if(name.equalsIgnoreCase("notes")) {
            	retrieval.setNotes(text);                 
            } else if(name.equalsIgnoreCase("language")) {
            	retrieval.setLanguage(text);
            } else if(name.equalsIgnoreCase("desc")) {
            	retrieval.setDescription(text);
            } else if(name.equalsIgnoreCase("reservedby")) {
            	retrieval.setReservedBy(text);
            } else if(name.equalsIgnoreCase("withcd")) {
            	// Only "yes" in any case sets the flag, which matches the "Yes"/"No" that
            	// bookItemsToXml writes; "", "true" or "1" read as false.
            	retrieval.setWithCd(((text != null) && (text.length() > 0) && (text.toLowerCase().equals("yes"))) ? true:false);
            } else if(name.equalsIgnoreCase("pages")) {
            	// Pages is set only for non-empty text that IntegerParser turns into a non-null
            	// value; otherwise the new record keeps the value it started with. The year and
            	// gid use the same guard.
            	if((text != null) && (text.length() > 0) && (IntegerParser.parseInteger(text)!=null)) { retrieval.setPages(IntegerParser.parseInteger(text));}              	
            } else if(name.equalsIgnoreCase("yearofpublication")) {
            	if((text != null) && (text.length() > 0) && (IntegerParser.parseInteger(text)!=null)) { retrieval.setYearOfPublication(IntegerParser.parseInteger(text));}             	 
            } else if(name.equalsIgnoreCase("edition")) {
            	retrieval.setEdition(text);
            } else if(name.equalsIgnoreCase("synctime")) {
            	retrieval.setSyncTime(text);
    	    } else if(name.equalsIgnoreCase("edited")) {
        	    retrieval.setEdited(text);
    	    } else if(name.equalsIgnoreCase("gid")) {
    	    	if((text != null) && (text.length() > 0) && (IntegerParser.parseInteger(text)!=null)) { retrieval.setGlobalId(IntegerParser.parseInteger(text));}
  	  	    }
          }
          eventType = parser.next();
        }
        return list;
    }
    // Maps a three-letter month abbreviation to a Calendar month index
    public int parseMonth(String mon) {
    	// Every path through the switch assigns mnum, so this starting value is never returned.
    	int mnum = 0;
    	// The first three letters are matched in any case, so "mar" and "March" give March.
    	// The returned index is zero-based, as Calendar.set expects.
    	switch(mon.length() < 3 ? mon : mon.substring(0, 1).toUpperCase() + mon.substring(1, 3).toLowerCase()) {
    	case "Jan":
    		mnum = Calendar.JANUARY;
    		break;
    	case "Feb":
    		mnum = Calendar.FEBRUARY;
    		break;
    	case "Mar":
    		mnum = Calendar.MARCH;
    		break;
    	case "Apr":
    		mnum = Calendar.APRIL;
    		break;
    	case "May":
    		mnum = Calendar.MAY;
    		break;
    	case "Jun":
    		mnum = Calendar.JUNE;
    		break;
    	case "Jul":
    		mnum = Calendar.JULY;
    		break;
    	case "Aug":
    		mnum = Calendar.AUGUST;
    		break;
    	case "Sep":
    		mnum = Calendar.SEPTEMBER;
    		break;
    	case "Oct":
    		mnum = Calendar.OCTOBER;
    		break;
    	case "Nov":
    		mnum = Calendar.NOVEMBER;
    		break;
    	case "Dec":
    		mnum = Calendar.DECEMBER;
    		break;
    	// Text shorter than three characters goes to the switch unchanged and cannot match a case.
    	// It lands here along with any unknown abbreviation and gives 1. A null mon throws at
    	// mon.length() before the switch.
    	default:mnum = 1;
    	}
    	return mnum;
    }
    /**
     * Writes each BookRecord as a BookItemRow with a fixed order of children, and a null text
     * field becomes an empty element, which parseBookItems reads back as "". The number attribute
     * holds the list size, and no parser here reads it.
     */
    public String bookItemsToXml(List<BookRecord> books) {
    	XmlSerializer serializer = Xml.newSerializer();
    	StringWriter writer = new StringWriter();
    	try {
    	    // The document is built in memory, and startDocument writes an XML declaration naming
    	    // UTF-8 with standalone="yes".
    	    serializer.setOutput(writer);
    	    serializer.startDocument("UTF-8", true);
    	    serializer.startTag("", "BookItemsTable");
    	    serializer.attribute("", "number", String.valueOf(books.size()));
    	    for(BookRecord book : books){
    	        serializer.startTag("", "BookItemRow");
    	        serializer.startTag("", "id");
    	        serializer.text(String.valueOf(book.getRecordId()));
    	        serializer.endTag("", "id");
    	        serializer.startTag("", "category");
    	        if(book.getCategory() != null) {serializer.text(book.getCategory());}
    	        serializer.endTag("", "category");
    	        serializer.startTag("", "bookid");
    	        if(book.getBookId() != null) {serializer.text(book.getBookId());}
    	        serializer.endTag("", "bookid");
    	        serializer.startTag("", "barcode");
    	        if(book.getBarcode() != null) {serializer.text(book.getBarcode());}
    	        serializer.endTag("", "barcode");
    	        serializer.startTag("", "title");
    	        if(book.getBookName() != null) {serializer.text(book.getBookName());}
    	        serializer.endTag("", "title");
    	        serializer.startTag("", "entitle");
    	        if(book.getChineseName() != null) {serializer.text(book.getChineseName());}
    	        serializer.endTag("", "entitle");
    	        serializer.startTag("", "original");
    	        // The flag is written as a word so that parseBookItems can read it back through
    	        // its "translated" test.
    	        if(book.isOriginal()) {serializer.text("Original");} else {serializer.text("Translated");}
    	        serializer.endTag("", "original");
    	        serializer.startTag("", "author");
    	        if(book.getAuthor() != null) {serializer.text(book.getAuthor());}
    	        serializer.endTag("", "author");
    	        serializer.startTag("", "translator");
    	        if(book.getTranslator() != null) {serializer.text(book.getTranslator());}
    	        serializer.endTag("", "translator");
    	        serializer.startTag("", "ISBN");
    	        if(book.getIsbn() != null) {serializer.text(book.getIsbn());}
    	        serializer.endTag("", "ISBN");
    	        serializer.startTag("", "publisher");
    	        if(book.getPublisher() != null) {serializer.text(book.getPublisher());}
    	        serializer.endTag("", "publisher");
    	        serializer.startTag("", "yearofpublication");
    	        serializer.text(String.valueOf(book.getYearOfPublication()));
    	        serializer.endTag("", "yearofpublication");
    	        serializer.startTag("", "pages");
    	        serializer.text(String.valueOf(book.getPages()));
    	        serializer.endTag("", "pages");
    	        serializer.startTag("", "edition");
    	        if(book.getEdition() != null) {serializer.text(book.getEdition());}
    	        serializer.endTag("", "edition");
    	        serializer.startTag("", "reservedby");
    	        if(book.getReservedBy() != null) {serializer.text(book.getReservedBy());}
    	        serializer.endTag("", "reservedby");
    	        serializer.startTag("", "language");
    	        if(book.getLanguage() != null) {serializer.text(book.getLanguage());}
    	        serializer.endTag("", "language");
    	        serializer.startTag("", "notes");
    	        if(book.getNotes() != null)  {serializer.text(book.getNotes());}
    	        serializer.endTag("", "notes");
    	        serializer.startTag("", "file");
    	        serializer.text(book.getFileName());
    	        serializer.endTag("", "file");
    	        serializer.startTag("", "price");
    	        if(book.getPrice() != null) {serializer.text(book.getPrice());}
    	        serializer.endTag("", "price");
    	        serializer.startTag("", "withCD");
    	        if(book.isWithCd()) {serializer.text("Yes");} else {serializer.text("No");}
    	        serializer.endTag("", "withCD");
    	        serializer.startTag("", "desc");
    	        if(book.getDescription() != null) {serializer.text(book.getDescription());}
    	        serializer.endTag("", "desc");
    	        serializer.startTag("", "synctime");
    	        if(book.getSyncTime() != null) {serializer.text(book.getSyncTime());}
    	        serializer.endTag("", "synctime");
    	        serializer.startTag("", "edited");
    	        if(book.getEdited() != null) {serializer.text(book.getEdited());}
    	        serializer.endTag("", "edited");
    	        serializer.startTag("", "gid");
    	        serializer.text(String.valueOf(book.getGlobalId()));
    	        serializer.endTag("", "gid");
    	        serializer.endTag("", "BookItemRow");
    	    }
    	    serializer.endTag("", "BookItemsTable");
    	    serializer.endDocument();
    	    return writer.toString();
    	} catch (Exception e) {
    	    // Any serializer failure is rethrown unchecked, so callers get either the whole
    	    // document or an exception, never a partial string.
    	    throw new RuntimeException(e);
    	}
    }


	/**
	 * Parses a book table from the stream and returns BookRecord rows. If setup or parsing throws,
	 * it returns null, and a malformed document gives null rather than the rows read before the
	 * error.
	 */
	public List parseBookItems(InputStream in) throws IOException,
    	XmlPullParserException {
        // The factory and parser are made on the first call to any public parse method and shared
        // after that.
        if(parser == null) {
        	factory = XmlPullParserFactory.newInstance();
            parser = factory.newPullParser();	
        }        	
        try {
        	// With namespace processing off, getName returns each tag as written, prefix included,
        	// so the row loops compare raw names.
        	parser.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, false);
            parser.setInput(in, "UTF-8");
            // The XmlPullParser argument selects the private row loop of the same name.
            return parseBookItems(parser);
        } catch (Exception e) {
        } finally {
            // Closes the stream after a return or a caught exception. An IOException from close
            // itself still reaches the caller.
            in.close();
        }
        // Reached only when an exception was caught, because a successful parse returns inside the
        // try.
        return null;
           
    }

	/**
	 * Same flow as parseBookItems(InputStream), with convDates passed through to the row loop to
	 * choose whether slash dates are rewritten.
	 */
	public List parseBorrowRecords(InputStream in, boolean convDates) throws IOException,
	   	XmlPullParserException {
	       if(parser == null) {
	       	factory = XmlPullParserFactory.newInstance();
	           parser = factory.newPullParser();	
	       }        	
	       try {
	       	parser.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, false);
	           parser.setInput(in, "UTF-8");
	           return parseBorrowRecords(parser, convDates);
	       } catch (Exception e) {
	       } finally {
	           in.close();
	       }
	       return null;
	          
	}
    
	/**
	 * Same flow as the other public parsers, and its rows come from CategoryRecordItemRow
	 * elements.
	 */
	public List parseCategories(InputStream in) throws IOException,
	   	XmlPullParserException {
	       if(parser == null) {
	       	factory = XmlPullParserFactory.newInstance();
	           parser = factory.newPullParser();	
	       }        	
	       try {
	       	parser.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, false);
	           parser.setInput(in, "UTF-8");
	           return parseCategories(parser);
	       } catch (Exception e) {
	       } finally {
	           in.close();
	       }
	       return null;
	          
	}

	public List parseContactItems(InputStream in) throws IOException,
   		XmlPullParserException {
       if(parser == null) {
       	factory = XmlPullParserFactory.newInstance();
           parser = factory.newPullParser();	
       }        	
       try {
       	parser.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, false);
           parser.setInput(in, "UTF-8");
           // This hands the parser to parseContactSummaries, so the stream must use the
           // pupilsname, class, parent and tel children. Full borrower records go through
           // parseFullContactItems.
           return parseContactSummaries(parser);
       } catch (Exception e) {
       } finally {
           in.close();
       }
       return null;
          
	}

	public List parseFullContactItems(InputStream in) throws IOException,
   		XmlPullParserException {
       if(parser == null) {
       	factory = XmlPullParserFactory.newInstance();
           parser = factory.newPullParser();	
       }        	
       try {
       	parser.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, false);
           parser.setInput(in, "UTF-8");
           // Uses the full-form loop, which is the form contactItemsToXml writes.
           return parseContactItems(parser);
       } catch (Exception e) {
       } finally {
           in.close();
       }
       return null;
          
	}
	
    /**
     * Writes Borrower rows in the full form that parseFullContactItems reads back, with a null
     * text field becoming an empty element. The deposit and id are always written as values.
     */
    public String contactItemsToXml(List<Borrower> contacts) {
    	XmlSerializer serializer = Xml.newSerializer();
    	StringWriter writer = new StringWriter();
    	try {
    	    serializer.setOutput(writer);
    	    serializer.startDocument("UTF-8", true);
    	    serializer.startTag("", "ContactItemsTable");
    	    serializer.attribute("", "number", String.valueOf(contacts.size()));
    	    for(Borrower contact : contacts){
    	        serializer.startTag("", "ContactItemRow");
    	        serializer.startTag("", "id");
    	        serializer.text(String.valueOf(contact.getId()));
    	        serializer.endTag("", "id");
    	        serializer.startTag("", "name");
    	        if(contact.getName() != null) {serializer.text(contact.getName());}
    	        serializer.endTag("", "name");
    	        serializer.startTag("", "teacher");
    	        if(contact.getTeacher() != null) {serializer.text(contact.getTeacher());}
    	        serializer.endTag("", "teacher");
    	        serializer.startTag("", "teacheremail");
    	        if(contact.getTeacherEmail() != null) {serializer.text(contact.getTeacherEmail());}
    	        serializer.endTag("", "teacheremail");
    	        serializer.startTag("", "stuclass");
    	        if(contact.getStuClass() != null) {serializer.text(contact.getStuClass());}
    	        serializer.endTag("", "stuclass");
    	        serializer.startTag("", "nokname");
    	        if(contact.getNokName() != null) {serializer.text(contact.getNokName());}
    	        serializer.endTag("", "nokname");
    	        serializer.startTag("", "address1");
    	        if(contact.getAddress1() != null) {serializer.text(contact.getAddress1());}
    	        serializer.endTag("", "address1");
    	        serializer.startTag("", "address2");
    	        if(contact.getAddress2() != null) {serializer.text(contact.getAddress2());}
    	        serializer.endTag("", "address2");
    	        serializer.startTag("", "address3");
    	        if(contact.getAddress3() != null) {serializer.text(contact.getAddress3());}
    	        serializer.endTag("", "address3");
    	        serializer.startTag("", "city");
    	        if(contact.getCity() != null) {serializer.text(contact.getCity());}
    	        serializer.endTag("", "city");
    	        serializer.startTag("", "county");
    	        if(contact.getCounty() != null) {serializer.text(contact.getCounty());}
    	        serializer.endTag("", "county");
    	        serializer.startTag("", "postcode");
    	        if(contact.getPostcode() != null) {serializer.text(contact.getPostcode());}
    	        serializer.endTag("", "postcode");
    	        serializer.startTag("", "directline");
    	        if(contact.getDirectLine() != null) {serializer.text(contact.getDirectLine());}
    	        serializer.endTag("", "directline");
    	        serializer.startTag("", "mobile");
    	        if(contact.getMobile() != null) {serializer.text(contact.getMobile());}
    	        serializer.endTag("", "mobile");
    	        serializer.startTag("", "email");
    	        if(contact.getEmail() != null) {serializer.text(contact.getEmail());}
    	        serializer.endTag("", "email");
    	        serializer.startTag("", "deposit");
    	        serializer.text(String.valueOf(contact.getDeposit()));
    	        serializer.endTag("", "deposit");
    	        serializer.startTag("", "barcode");
    	        if(contact.getBarcode() != null) {serializer.text(contact.getBarcode());}
    	        serializer.endTag("", "barcode");
    	        serializer.endTag("", "ContactItemRow");
    	    }
    	    serializer.endTag("", "ContactItemsTable");
    	    serializer.endDocument();
    	    return writer.toString();
    	} catch (Exception e) {
    	    throw new RuntimeException(e);
    	}
    }

    /**
     * Writes NamedItem rows as CategoryRecordItemRow elements with id and name children, the form
     * parseCategories reads.
     */
    public String categoriesToXml(List<NamedItem> categories) {
    	XmlSerializer serializer = Xml.newSerializer();
    	StringWriter writer = new StringWriter();
    	try {
    	    serializer.setOutput(writer);
    	    serializer.startDocument("UTF-8", true);
    	    serializer.startTag("", "CategoryTable");
    	    serializer.attribute("", "number", String.valueOf(categories.size()));
    	    for(NamedItem category: categories){
    	        serializer.startTag("", "CategoryRecordItemRow");
    	        serializer.startTag("", "id");
    	        serializer.text(String.valueOf(category.getId()));
    	        serializer.endTag("", "id");
    	        serializer.startTag("", "name");
    	        serializer.text(String.valueOf(category.getName()));
    	        serializer.endTag("", "name");
    	        serializer.endTag("", "CategoryRecordItemRow");
    	    }
    	    serializer.endTag("", "CategoryTable");
    	    serializer.endDocument();
    	    return writer.toString();
    	} catch (Exception e) {
    	    throw new RuntimeException(e);
    	}
    }
    
    /**
     * Writes BorrowRecord rows under the element names parseBorrowRecords reads. Dates go out as
     * stored, so a timestamp such as "2021-03-05 10:15:00.000" has no slash and is left alone on a
     * later parse even with convDates on.
     */
    public String borrowRecordsToXml(List<BorrowRecord> records) {
    	XmlSerializer serializer = Xml.newSerializer();
    	StringWriter writer = new StringWriter();
    	try {
    	    serializer.setOutput(writer);
    	    serializer.startDocument("UTF-8", true);
    	    serializer.startTag("", "BorrowBookRecordTable");
    	    serializer.attribute("", "number", String.valueOf(records.size()));
    	    for(BorrowRecord record : records){
    	        serializer.startTag("", "BorrowBookRecordItemRow");
    	        serializer.startTag("", "id");
    	        serializer.text(String.valueOf(record.getId()));
    	        serializer.endTag("", "id");
    	        serializer.startTag("", "contactid");
    	        serializer.text(String.valueOf(record.getContactId()));
    	        serializer.endTag("", "contactid");
    	        serializer.startTag("", "bookid");
    	        serializer.text(String.valueOf(record.getBookId()));
    	        serializer.endTag("", "bookid");
    	        serializer.startTag("", "bookbarcode");
    	        if(record.getBarcode() != null) {serializer.text(record.getBarcode());}
    	        serializer.endTag("", "bookbarcode");
    	        serializer.startTag("", "bookname");
    	        if(record.getBookName() != null) {serializer.text(record.getBookName());}
    	        serializer.endTag("", "bookname");
    	        serializer.startTag("", "contactname");
    	        if(record.getContactName() != null) {serializer.text(record.getContactName());}
    	        serializer.endTag("", "contactname");
    	        serializer.startTag("", "duedate");
    	        if(record.getDueDate() != null) {serializer.text(record.getDueDate());}
    	        serializer.endTag("", "duedate");
    	        serializer.startTag("", "returned");
    	        // Written as "true" or "false", which Boolean.valueOf reads back exactly.
    	        serializer.text(String.valueOf(record.isReturned()));
    	        serializer.endTag("", "returned");
    	        serializer.startTag("", "returneddate");
    	        if(record.getReturnedDate() != null) {serializer.text(record.getReturnedDate());}
    	        serializer.endTag("", "returneddate");
    	        serializer.startTag("", "created");
    	        if(record.getCreatedDate() != null) {serializer.text(record.getCreatedDate());}
    	        serializer.endTag("", "created");
    	        serializer.endTag("", "BorrowBookRecordItemRow");
    	    }
    	    serializer.endTag("", "BorrowBookRecordTable");
    	    serializer.endDocument();
    	    return writer.toString();
    	} catch (Exception e) {
    	    throw new RuntimeException(e);
    	}
    }

    /**
     * Writes one header line and then one line per record, with each line ending in "\n". Null
     * text fields become empty columns, and a text holding a comma, a quote or a line break is
     * quoted, so every line has the same ten columns as the header.
     */
    public String borrowRecordsToCsv(List<BorrowRecord> records) {
    	StringBuilder sb = new StringBuilder();
    	// The header lists the columns in the same order as the appends below, so changing one
    	// means changing the other.
    	sb.append("id,contactid,bookid,bookbarcode,bookname,contactname,duedate,returned,returneddate,created");
    	sb.append("\n");
    	for(BorrowRecord record : records){
    		sb.append(String.valueOf(record.getId()));
    	    sb.append(",");
    	    sb.append(String.valueOf(record.getContactId()));
    	    sb.append(",");
    	    sb.append(String.valueOf(record.getBookId()));
    	    sb.append(",");
    	    // Only the barcode, book name and contact name go through csvText, while the ids,
    	    // dates and returned flag are appended as they are.
    	    if(record.getBarcode() != null) {sb.append(csvText(record.getBarcode()));}
    	    sb.append(",");
    	    if(record.getBookName() != null) {sb.append(csvText(record.getBookName()));}
    	    sb.append(",");
    	    if(record.getContactName() != null) {sb.append(csvText(record.getContactName()));}
    	    sb.append(",");
    	    if(record.getDueDate() != null) {sb.append(record.getDueDate());}
    	    sb.append(",");
    	    sb.append(String.valueOf(record.isReturned()));
    	    sb.append(",");
    	    if(record.getReturnedDate() != null) {sb.append(record.getReturnedDate());}
    	    sb.append(",");
    	    if(record.getCreatedDate() != null) {sb.append(record.getCreatedDate());}
    	    sb.append("\n");
    	}
    	return sb.toString();
    }

    // Quotes a CSV column whose text holds a comma, a quote or a line break, doubling its quotes
    private String csvText(String text) {
    	// Example: He said "hi", ok becomes "He said ""hi"", ok", and text without those
    	// characters comes back unchanged. The (?s) flag lets . match line breaks, so the regex
    	// can match a whole value that spans several lines.
    	return text.matches("(?s).*[,\"\r\n].*") ? "\"" + text.replace("\"", "\"\"") + "\"" : text;
    }

}
