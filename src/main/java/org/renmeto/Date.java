/*
 * Takes a snapshot of the current local date and time once, at construction, and renders it as
 * zero-padded text in one of four layouts chosen by a format code. The constructor stores ten
 * Element values in a fixed order, and the accessors read them back by index, so the add order and
 * the indexes must stay in step. toString switches on the format. Courante and HeureCourante are
 * shortcuts for the SHORT and MEDIUM layouts, and main takes the code from its first argument.
 */
package org.renmeto;

import java.util.Calendar;
import java.util.Vector;

public class Date
{   
   /**
    * These are the format codes read by toString; any other value prints "Unknow Format".
    */
   public static final short          SHORT    = 0;
   public static final short          MEDIUM   = 1;
   public static final short          LONG     = 2;
   public static final short          COMPLETE = 3;

   protected short                    _format;
   protected Vector                   _elements;
 
   // --------------------------------------------------------------------------
   // INNER CLASS
   // --------------------------------------------------------------------------
   class Element
   {
      protected int                   _field;
      protected int                   _size;

      public Element(int field,
                     int size)
      {
         _field = field;
         _size  = size;
      }

      /**
       * Left-pads the decimal value with zeros up to _size and leaves longer values as they are: 3
       * with size 2 gives "03", 7 with size 3 gives "007", and 42 with size 1 stays "42".
       */
      public String toString()
      {
         String                       in = new String("" + _field);
         int                          size = in.length();
         
         while (size < _size)
         {
            size++;
            in = new String("0") + in;
         }   
         return in;
      }
   }
   
   /**
    * Index i must match the constructor's add order: 0 is year through 6 for milliseconds, then 7
    * day of year, 8 week of month and 9 week of year.
    */
   private String get(int i) { return ((Element)_elements.elementAt(i)).toString();}
   
   public String year() { return get(0);}
   public String month() { return get(1);}
   public String day()  { return get(2);}

   public String hour() { return get(3);}
   public String minute(){ return get(4);}
   public String second(){ return get(5);}
   public String milli() { return get(6);}
   
   public String dayOfYear(){ return get(7);}
   public String weekOfMonth(){ return get(8);}
   public String weekOfYear() { return get(9);}
   
   // --------------------------------------------------------------------------
   // CTOR
   // --------------------------------------------------------------------------
   public Date()
   {
      this(SHORT);
   } 

   public Date(short format)
   {
      // All fields are read from this one Calendar, so they describe the same instant in the
      // default time zone and locale.
      Calendar                         cal = Calendar.getInstance();
      
      _format = format;
      
      _elements = new Vector();
      
      _elements.add(new Element(cal.get(Calendar.YEAR),4));
      // Calendar months start at 0, so 1 is added to print January as "01".
      _elements.add(new Element(cal.get(Calendar.MONTH)+1,2));
      _elements.add(new Element(cal.get(Calendar.DAY_OF_MONTH),2));
      
      _elements.add(new Element(cal.get(Calendar.HOUR_OF_DAY),2));
      _elements.add(new Element(cal.get(Calendar.MINUTE),2));
      _elements.add(new Element(cal.get(Calendar.SECOND),2));
      _elements.add(new Element(cal.get(Calendar.MILLISECOND),3));
      
      _elements.add(new Element(cal.get(Calendar.DAY_OF_YEAR),3));
      // Width 1 means the week numbers are never padded.
      _elements.add(new Element(cal.get(Calendar.WEEK_OF_MONTH),1));
      _elements.add(new Element(cal.get(Calendar.WEEK_OF_YEAR),1));
   }

   public static String Courante()
   {
      Date                             date = new Date();

      return date.toString();
   }

   // --------------------------------------------------------------------------
   // HeureCourante
   // --------------------------------------------------------------------------
   public static String HeureCourante()
   {
      Date                             date = new Date(MEDIUM);

      return date.toString();

   }
   
   // --------------------------------------------------------------------------
   // Title        : toString
   // --------------------------------------------------------------------------
   public String toString()
   {
      String                          ret = new String();
         
      // SHORT gives year-month-day, MEDIUM adds hour:minute:second, LONG also appends milliseconds
      // after a colon, and COMPLETE prints one labelled line per field.
      switch (_format)
      {
         case SHORT      :
            ret= year()+"-"+month()+"-"+day();
            break;
            
        case MEDIUM     :
            ret= year()+"-"+month()+"-"+day()+" "+
                 hour()+":"+minute()+":"+second();
            
            break;

         case LONG       :
            ret= year()+"-"+month()+"-"+day()+" "+
                 hour()+":"+minute()+":"+second()+":"+milli();
            break;
            
         case COMPLETE   :
            // Week of year is printed before week of month here, the reverse of their storage
            // order.
            ret= "YEAR          :"+year()+"\n"+
                "MONTH         :"+month()+"\n"+
                "DAY           :"+day()+"\n"+
                "HOUR          :"+hour()+"\n"+
                "MINUTE        :"+minute()+"\n"+
                "SECOND        :"+second()+"\n"+
                "MILLI         :"+milli()+"\n"+
                 "DAY_OF_YEAR   :"+dayOfYear()+"\n"+
                 "WEEK_OF_YEAR  :"+weekOfYear()+"\n"+
                 "WEEK_OF_MONTH :"+weekOfMonth();                    
            break;           
            
            default :
               ret="Unknow Format";
            
      }

      return ret;
   }
   
   // --------------------------------------------------------------------------
   // Title        : main
   // --------------------------------------------------------------------------
   public static void main(String[] argv)
   {
       // Without an argument the SHORT layout is used. A non-numeric argument makes the Short
       // constructor throw NumberFormatException, and a number outside 0 to 3 prints the
       // unknown-format text.
       short       type = 0;

       if (argv.length > 0)
          type = new Short(argv[0]).shortValue();

       System.out.println(new Date(type).toString());
   }
}
