/*
 * Rewrites ad strings by filling in placeholders. macroSub reads the device location from
 * TorrozaAdManager, if any, and hands it to macroSubImpl. macroSubImpl then replaces one
 * placeholder at a time until none is left.
 */
package com.torroza.android.v2.provider;

import android.location.Location;

import com.torroza.android.DeviceLocation;
import com.torroza.android.TorrozaAdManager;
import com.torroza.android.internal.TorrozaContext;
import com.torroza.android.internal.TorrozaLog;
import com.torroza.android.internal.SessionDepthManager;
import com.torroza.android.rules.RuleMgr;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class MacroSub
{
  static final String MSV_VERSION = "1";
  /**
   * Group 1 is one or more capital letters and group 2 is everything up to the first closing
   * brace: "^{SD,3}" gives "SD" and "3", while a lowercase label never matches and is left as is.
   */
  static final String WHOLE_REGEX = "\\^\\{([A-Z]+?),(.*?)\\}";
  static Pattern s_pattern;

  /*
   * Macros have the form ^{LABEL,default-value}. LAT, LNG, NET and SD are
   * replaced with the current values; any other label is replaced with its
   * default value.
   */

  public static String macroSub(String rawStr)
  {
    Loc loc = null;
    
    final DeviceLocation deviceLocation = TorrozaAdManager.getLocationAwareness();
    Location location = null;
    
    if (deviceLocation != null)
    {
    	location = deviceLocation.getLocation();
    }
      
    if(location != null)
    {
      loc = new Loc( location.getLatitude(), location.getLongitude() );
    }

    // A null loc makes LAT and LNG fall back to their default text.
    return macroSubImpl(rawStr, loc);
  }
  
  static String macroSubImpl( String rawStr, Loc loc )
  {
    int sd = SessionDepthManager.getSessionDepth();

    if( s_pattern == null)
    {
      s_pattern = Pattern.compile( WHOLE_REGEX );
    }
    StringBuffer sb = new StringBuffer( rawStr );
    Matcher m = s_pattern.matcher(sb);
    // find(0) resets and searches from the start each time, so text produced by a replacement is
    // scanned again.
    while( m.find(0) )
    {
      String tag = m.group(1);
      String defaultValue = m.group(2);
      String replaceValue = defaultValue;

      if ( "LAT".equals(tag) )
      {
        if ( loc != null )
          replaceValue = ""+loc.lat;
      }
      else if ( "LNG".equals(tag) )
      {
        if ( loc != null )
          replaceValue = ""+loc.lng;
      }
      else if ( "NET".equals(tag) )
      {
        replaceValue = ""+TorrozaContext.getNetType();
      }
      else if ( "SD".equals(tag) )
      {
        final int sessionDepthMax = RuleMgr.getMaxSessionDepth();
        // A depth beyond the rule maximum is reported as 0: depth 7 with maximum 5 gives "0", and
        // depth 5 gives "5".
        if(sd > sessionDepthMax)
        {
        	sd = 0;
        }
        replaceValue = ""+sd;
      }
      
      if ( replaceValue == null )
        replaceValue = "";

      sb.replace(m.start(), m.end(), replaceValue);
      
      // The buffer has been modified, so a new matcher is needed
      // before searching again.
      m = s_pattern.matcher(sb);
    }
    TorrozaLog.i( "string after macro sub: " + sb );
    return sb.toString();
  }

  public static class Loc
  {
    public double lat;
    public double lng;
    
    public Loc( double lat, double lng )
    {
      this.lat = lat;
      this.lng = lng;
    }
  }

  public static String getMsvVersion()
  {
    return MSV_VERSION;
  }

  public boolean isMacroSubEnabled()
  {
    // Always true; it is an instance method, although the substitution methods are static.
    return true;
  }

}
