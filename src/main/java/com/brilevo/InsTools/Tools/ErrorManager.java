/*
 * Classifies received byte frames and reports errors; the logging helpers print to standard
 * output, and the DisplayErrorAndQuit variants also end the process. The frame checks build on one
 * another. isFrameBasicFrame screens out null and very short frames. The two BasicError methods
 * match fixed byte patterns and show a toast or alert on the given Context, and isFrameConfigFrame
 * and isFrameRFFrame combine them into a yes or no. isFrameExpectedFrame compares an answer with a
 * template, either exactly or only at its nonzero bytes.
 */
package com.brilevo.InsTools.Tools;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.util.Pair;
import android.widget.Toast;

import com.brilevo.InsTools.R;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;

public class ErrorManager extends IOException {
	
	private static ErrorManager INSTANCE = new ErrorManager();
	
	private ErrorManager() {}
	
	public static ErrorManager getInstance() {
		return INSTANCE;
	}
	
	/**
	 * Exits with status 0 right after printing, so code after the call never runs.
	 */
	public void DisplayErrorAndQuit(IOException ioError) {
		System.out.println("Error manager : " + ioError);
		System.exit(0);
	}
	
	public void DisplayErrorAndQuit(String errorString) {
		System.out.println("Error manager : " + errorString);
		System.exit(0);
	}

	public void DisplayError(IOException ioError) {
		System.out.println("Error manager : " + ioError);
	}
	
	public void DisplayError(String errorString) {
		System.out.println("Error manager : " + errorString);
	}
		
	public boolean DisplayErrorAndReturnFalse(IOException ioError) {
		System.out.println(ioError);	
		return false;
	}

	
	public void DisplayError(RuntimeException runtimeError) {
		System.out.println("Error manager : " + runtimeError);
	}
	
	
	/**
	 * Accepts any non-null frame of two or more bytes; the content is not inspected.
	 */
	public boolean isFrameBasicFrame(byte[] frame) {
		if(frame == null ) {
			return false ;
		}
		try {
			if(frame.length<2 ) {
				return false ;
			}
		} catch(ArrayIndexOutOfBoundsException e) {
			return false ;
		}
		return true ;
	}
	
	public boolean isFrameConfigFrame(byte[] frame, Context context) {
		/* check basics */
		if(!isFrameBasicFrame(frame)) {
			return false ;
		}
		/* check if registration for notification */
		if(frame.length > 2 && frame[0]==0x01 && frame[1] == 0x03 && (frame[2]==(byte)0x82 || frame[2]==(byte)0x81 )) {
			return false ;
		}
		/* check for basic answer */
		if(isConfigFrameBasicError(frame, context) ) {
			return false ;
		}
		return true ;
	}
	
	public boolean isConfigFrameBasicError(byte[] frame, Context context) {
		// Requires at least two bytes, since the second branch reads frame[0] and frame[1]
		// unchecked. For example, 01 FF 02 shows the "did not understand" toast and 07 08 shows
		// the "busy" toast.
		if(frame.length > 2 && frame[0]==(byte)0x01 && frame[1] == (byte)0xff && frame[2]==(byte)0x02 ) {
			Toast.makeText(context, "Blueread did not understand your frame",Toast.LENGTH_SHORT).show();
			return true ;
		}
		else if(frame[0]==(byte)0x07 && frame[1] == (byte)0x08 ) {
			Toast.makeText(context, "Bluread is busy",Toast.LENGTH_SHORT).show();
			return true ;
		}
		return false ;
	}
	
	public boolean isFrameRFFrame(byte[] frame, Context context) {
		/* check basics */
		if(!isFrameBasicFrame(frame)) {
			return false ;
		}
		/* check if INS notify */ 
		if(frame.length > 2 && frame[0]==0x01 && frame[1] == 0x03 && ( frame[2]==(byte)0x82 || frame[2]==(byte)0x81 || frame[2]==(byte)0x86 || frame[2]==(byte)0x07) ) {
			return true ;
		}
		/* check if INS answer to config*/
		else if(frame.length > 2 && frame[0]==0x01 && frame[1] == 0x03 && (frame[2]==0x02 ) ) {
			return true ;
		} else if(isRFFrameBasicError(frame, context) ) {
			return false ;
		}
		return false ;
	}
	
	public boolean isRFFrameBasicError(byte[] frame, Context context) {
		/* basic check */
		if(isConfigFrameBasicError(frame, context) ) {
			return true ;
		}
		/* check basics */
		try {
			if(frame.length <8 ) {
				return false ;
			}
		} catch(ArrayIndexOutOfBoundsException e) {
			return false ;
		}
		// Bytes 4..7 name the device in the write-error toast, e.g. 0A 1B 2C 3D shows as
		// "0a1b2c3d".
		final byte [] macAddress = {frame[4],frame[5],frame[6],frame[7]} ;
		final String sMacAddress =FrameManager.getInstance().byteArrayToHexString(macAddress) ;
		if(frame[0]==0x01 && frame[1] == (byte)0xff && frame[2]==0x02 ) {
			Toast.makeText(context, "INS-Blueread did not understand your frame",Toast.LENGTH_SHORT).show();
			return true ;
		}
		/* no answer */
		else if(frame[0]==0x01 && frame[1] == 0x03 && frame[2]==0x03 && frame[3]==(byte)0xFE) {
			DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() 
			{
				public void onClick(DialogInterface dialog, int which) 
				{

				}
			};
			
		    AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(context,R.style.AlertDialogBrilevoStyle);
		    dialogBuilder.setTitle("No response");
		    dialogBuilder.setMessage("The selected device does not respond");
		    dialogBuilder.setPositiveButton("OK", listener);
		    dialogBuilder.create().show();
			return true ;
		}
		/* no answer */
		else if(frame[0]==0x01 && frame[1] == 0x03 && frame[2]==0x03 && frame[3]==(byte)0xFF) {
			DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() 
			{
				public void onClick(DialogInterface dialog, int which) 
				{

				}
			};
			
		    AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(context,R.style.AlertDialogBrilevoStyle);
		    dialogBuilder.setTitle("No response");
		    dialogBuilder.setMessage("The selected device received the request but did not answer");
		    dialogBuilder.setPositiveButton("OK", listener);
		    dialogBuilder.create().show();
			return true ;
		}
		/* no answer multiframe */
		else if(frame[0]==0x01 && frame[1] == 0x03 && frame[2]==0x03 && frame[3]==(byte)0xFC) {
			DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() 
			{
				public void onClick(DialogInterface dialog, int which) 
				{

				}
			};
			
		    AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(context,R.style.AlertDialogBrilevoStyle);
		    dialogBuilder.setTitle("No response");
		    dialogBuilder.setMessage("The selected device received the request but error during multiframe answer");
		    dialogBuilder.setPositiveButton("OK", listener);
		    dialogBuilder.create().show();
			return true ;
		}
		/* parameter not correctly written during complete config */
		try {
		// A 23-byte frame ending in 4A 11 FF FF reports a failed parameter write.
		if(frame.length==23 && frame[19]==(byte)0x4A && frame[20]==0x11 && frame[21]==(byte)0xFF && frame[22]==(byte)0xFF) {
			
			Toast.makeText(context, "Device : "+sMacAddress+" error during writing parameters",Toast.LENGTH_SHORT).show();
			return true ;
		}
		} catch(ArrayIndexOutOfBoundsException e) {
			return false ;
		}
		return false ;
	}
	
	/**
	 * Returns true when more than half the bytes are zero: 5 zeros out of 8 give true, 4 out of 8
	 * give false, and an empty array gives false.
	 */
	private boolean isFrameMostlyZeros(byte[] positiveAnswer) {
		int j=0 ;
		for(int i=0 ; i < positiveAnswer.length ; i++) {
			if(positiveAnswer[i]==0x00) j++ ;
		}
		try {
		if(j>( positiveAnswer.length/2 )) {
			return true ;
		}
		} catch(ArrayIndexOutOfBoundsException e) {
			return false ;
		}
		return false ;
	}
	
	
	/**
	 * Zero bytes in positiveAnswer are wildcards; only the nonzero positions are compared.
	 * Template 01 00 05 matches 01 7F 05 but not 01 7F 06.
	 */
	public boolean isFrameCorrect(byte[] frame, byte[] positiveAnswer) {
		final ArrayList<Pair<Integer,Byte>> toCheck = new ArrayList<Pair<Integer,Byte>>();
		for(int i = 0 ; i < positiveAnswer.length ; i++) {
			if(positiveAnswer[i]!=0x00) {
				toCheck.add(new Pair<Integer,Byte>(i, positiveAnswer[i])) ;
			}
		}
		for(Pair<Integer,Byte> pair : toCheck) {
			if(frame[pair.first]!=pair.second) {
				return false ;
			}
		}
		return true ;
	}

	
	/**
	 * A template that is mostly zero is matched on its nonzero bytes, silently. Any other template
	 * must equal the frame exactly, and a mismatch prints a parameter error naming buttonPushed.
	 */
	public boolean isFrameExpectedFrame(byte[] frame, byte[] positiveAnswer, final String buttonPushed) {

		try {
			if(frame.length != positiveAnswer.length) {
				return false ;
			}
			if(isFrameMostlyZeros(positiveAnswer)) {
				return isFrameCorrect(frame, positiveAnswer) ;
			} else {
				if(Arrays.equals(positiveAnswer, frame)) {
					return true ;
				}
				DisplayError("Parameter error in "+buttonPushed+" answer.");
				return false ;
			}


		} catch(ArrayIndexOutOfBoundsException e) {
			return false ;
		}
	}

}
