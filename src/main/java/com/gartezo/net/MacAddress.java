/*
 * Runs the Windows "ipconfig /all" command, buffers its whole standard output, and returns the
 * trimmed text after the first colon on the first line that begins with "Physical Address". If no
 * such line exists, it returns an empty string.
 */
package com.gartezo.net;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.StringReader;

public class MacAddress {
public static String getMacAddress() throws Exception{
  StringBuffer sb = new StringBuffer();
  String macAddress="";
  Process p = Runtime.getRuntime().exec("ipconfig /all");
  InputStream in = p.getInputStream();
  InputStream err = p.getErrorStream();
     
        int read;
         
  // Each byte is appended as one char, so only single-byte output text comes through unchanged.
  while((read=in.read())!=-1) {
      sb.append(new Character((char)read).toString());
   }
   in.close();
   err.close();
     
   BufferedReader reader = new BufferedReader(new StringReader(sb.toString()));
    String line;
     while((line = reader.readLine())!=null) {
       if (line.trim().startsWith("Physical Address")){
         // For "Physical Address. . : 00-1A-2B-3C-4D-5E" this keeps " 00-1A-2B-3C-4D-5E", and the
         // trim below drops the leading space.
         macAddress = line.substring(line.indexOf(":")+1, line.length());
          macAddress=macAddress.trim();
          break;
        }
      }
    
     return macAddress;
     }
  
}
