/*
 * Describes the kinds of values and saved objects the app handles, each constant optionally
 * carrying a display label; only labelled constants are navigation types. Static helpers turn free
 * text into a constant: parse matches names or labels, getInternalLinkType scans a link, guessType
 * infers from a field name. Instance methods then format values for display, check a value's Java
 * class, and group kinds as float, numeric or list.
 */
package eye.transfer;

import eye.page.stock.EyeRef;
import eye.service.stock.SignalReason;
import eye.util.DateUtil;
import eye.util.Namable;
import eye.util.NumberUtil;
import eye.util.ObjectUtil;
import eye.util.StringUtil;
import eye.util.logging.Log;

import java.util.List;

import org.apache.commons.lang3.ArrayUtils;

public enum EyeType {
   Boolean("True/False"), Float("Number"), Price, String, Integer, Long, Date, Percent, DateTime, DateOnly, Op, Prop,
   pickFilter("Stock Screener"), tradingModel("Trading Model"), watchlist("Watchlist"), stockPick("Trading Model"), macro("Formula"),
   account, visuals("Visuals Test"), StringList, DateList, watchPick("Trading Model"), holding("home"), note, Coded,
   course("Course"), homework("Homework"), simOrder("Order"), portfolio("Portfolio");

   private String label;
   /**
    * Set only by the labelled constructor, so every constant with a label, such as
    * holding("home"), is a navigation type.
    */
   public boolean isNavType;

   private EyeType() {}

   private EyeType( String label) {
      this.label = label;
      isNavType = true;
   }

   /** href must contain "-link"; returns the nav type whose name or url safe label appears in it, or null */
   public static EyeType getInternalLinkType( String href) {
      if (!href.contains("-link")) {
         return null;
      }
      // Scans in declaration order and returns the first hit, so tradingModel wins over stockPick
      // and watchPick, which share its "tradingmodel" label.
      for (EyeType type: values()) {
         // Checking isNavType first keeps getUrlSafeLabel from running on a constant whose label
         // is null.
         if ( type.isNavType && StringUtil.containsAny( href, new String[]{ type.name(), type.getUrlSafeLabel()})) {
            return type;
         }
      }
      return null;
   }

   /** Starts with or falls back to Float */
   public static EyeType guessType( String label) {
      // A name such as "hasDividend" or "isRising" becomes Boolean; any other name, such as
      // "volume", becomes Float.
      if (StringUtil.startsWith( label, "is,high,low,rebalance,not,has".split( ","))) {
         return Boolean;
      } else {
         return Float; // presume it's data
      }
   }

   public static EyeType parse( String target) {
      // Case and spaces are ignored on both sides, so "Stock Screener" becomes "stockscreener" and
      // matches pickFilter's label.
      target = target.toLowerCase().replace( " ", "");
      for( EyeType t: values()) {
         if ( target.equals( t.name().toLowerCase())
               || t.label != null && target.equals( t.label.toLowerCase().replace( " ", ""))) {
            return t;
         }
      }
      // Unknown text is an error rather than a null result.
      throw new IllegalStateException( target + " should be a eye type");
   }

   public String format( Object value) {
      if (value == null) {
         return "";
      }
      switch (this) {
         case String:
            if (value instanceof String) {
               return (String) value;
            } else if (value instanceof Enum) {
               return ((Enum) value).name();
            } else if (value instanceof Namable) {
               return ((Namable) value).toHandle();
            }
            String message = "Why is " + value + " of type " + value.getClass().getSimpleName() + " reported as String?";
            Log.firstSevere( "type error for " + value.getClass(), message);
            return ObjectUtil.format( value); // send back something in production
         case Date:
            // Dates that already arrive as text are passed through unchanged.
            if ( value instanceof String) {
               return (String) value;
            }
            return DateUtil.displayFormat.format( value);
         case DateTime:
            return DateUtil.displayTimeFormat.format( value);
         case DateList:
            return ArrayUtils.toString( value);
         case StringList:
            if ( value instanceof String[]) {
               return SignalReason.toPrettyString( (String[]) value);
            }
            return value.toString();
         case Float:
            return NumberUtil.formatWithUnits( value);
         case Long:
            return NumberUtil.formatNumber( value);
         case Price:
            return NumberUtil.formatCash( value);
         case Integer:
            return ObjectUtil.format( value);
         case Percent:
            return NumberUtil.formatAsPercent( value);
         case pickFilter:
         case homework:
            // Screener and homework values become an HTML anchor showing the record label, or the
            // word "link" when the value is not an EyeRef.
            if ( value instanceof EyeRef) {
               return "<HTML><a href=''>" + ((EyeRef) value).recordLabel + "</a>";
            }
            return "<HTML><a href=''>link</a>";
         // Types without their own case, such as Boolean, Op or course, fall back to
         // ObjectUtil.format.
         default:
            return ObjectUtil.format( value);
      }
   }

   public String getUrlSafeLabel() {
      // Needs a non-null label, so it is meant only for navigation types.
      return label.replace( " ", "").toLowerCase();
   }

   public boolean isFloat() {
      switch( this) {
         case Float:
         case Price:
         case Percent:
            return true;
         default:
            return false;
      }
   }

   public boolean isList() {
      return (this == DateList || this == StringList);
   }

   public boolean isNumeric() {
      switch( this) {
         case Float:
         case Price:
         case Integer:
         case Percent:
            return true;
         default:
            return false;
      }
   }

   public String label() {
      if (label == null) {
         return name();
      }
      return label;
   }

   public String shortLabel() {
      if (label == null) {
         return name();
      }
      // Adding one means space is never -1, so a label without a space, such as "Course", comes
      // back whole, while "Stock Screener" becomes "Screener".
      int space = label.lastIndexOf( " ") + 1;
      if (space != -1) {
         return label.substring( space);
      }
      return label;
   }

   /** Return true if value type passes for this type */
   public boolean typeCheck( Object value) {
      // Null counts as valid for every type.
      if (value == null) {
         return true;
      }

      // In this type position, Float means java.lang.Float, not the enum constant.
      assert !( value instanceof Float) : value + " should never be a float";
      switch( this) {
         case String:
            return value instanceof String || value instanceof Enum;
         case StringList:
            return value instanceof String[] || value instanceof List;
         case Float:
         case Long:
         case Integer:
         case Percent:
            // Integer and Percent accept any Number, not just matching boxed classes.
            return value instanceof Number;

         // Price, Date, Boolean and all the other types pass without any check.
         default:
            return true;
      }
   }

}
