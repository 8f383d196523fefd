/*
 * Reads bytes from the Bluetooth input stream and assembles them into frames, then checks each
 * frame's CRC. It acknowledges each valid frame and passes it to the current screen on that
 * screen's UI thread. It also builds and writes outgoing frames. setMyStreams() must be given the
 * connected socket before start(), because run() polls the input stream from its first pass. A
 * received frame is a 7-byte header, whose seventh byte holds the payload length, followed by that
 * many bytes. The isAlive flag is cleared by closing() or by a read IOException, and it ends the
 * read loop.
 */
package com.brilevo.InsTools.ApplicationAndThreads;

import android.bluetooth.BluetoothSocket;
import android.content.Context;
import android.util.Log;

import com.brilevo.InsTools.BluereadConfigurationActivityPackage.BluereadConfigurationActivity_;
import com.brilevo.InsTools.BluetoothActivityPackage.BluetoothActivity_;
import com.brilevo.InsTools.ExpertModePackage.ExpertModeActivity_;
import com.brilevo.InsTools.LoRaWANPackage.LoRaWANActivity_;
import com.brilevo.InsTools.LocationActivityPackage.LocatorActivity_;
import com.brilevo.InsTools.LogExportPackage.LogExportActivity_;
import com.brilevo.InsTools.MainActivityPackage.MainActivity_;
import com.brilevo.InsTools.SplashScreenActivityPackage.SplashScreenActivity_;
import com.brilevo.InsTools.Tools.ErrorManager;
import com.brilevo.InsTools.Tools.FrameManager;
import com.brilevo.InsTools.ZoneConfigurationPackage.ZoneConfigurationActivity_;
import com.brilevo.InsTools.ZoneTuneTestActivityPackage.ZoneTuneTestActivity_;
import com.brilevo.InsTools.ZoningSetupPackage.ZoningSetupActivity_;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Vector;

public class CommunicationThread extends Thread {
    //Bluetooth
    private InputStream myInputStream;
    /**
     * Both streams stay null until setMyStreams() succeeds; a send before then fails inside
     * sendFrame() and returns false.
     */
    private OutputStream myOutputStream;
    //-------------------- To read message from client --------------------
    private String latestFrame = "test";
    //-----------------------------------------------------
    private boolean isAlive = true;

    public void run() {
        // Keeps the frame being assembled across passes of the outer loop; it is cleared after
        // each complete frame, whether that frame is accepted, discarded or fails its CRC.
        Vector<Byte> bytesReceived = new Vector<Byte>();
        // Keeps the previous frame's length until the new frame reaches 7 bytes. A stale length L
        // can only match at size L + 7, which is never below 7, and at size 7 the new length is
        // stored before the check.
        byte framelength = 0;
        while (isAlive) {
            try {
                // Waits for the next bytes. The buffer keeps a frame that is not complete yet, so
                // one that arrives in several chunks is still read whole.
                while (myInputStream.available() <= 0) {
                    // An IOException or interrupt while polling is only printed, and the thread
                    // moves on to the draining step. interrupt() therefore does not stop this
                    // thread.
                    Thread.sleep(10);
                }
            }
            catch (IOException e){
                e.printStackTrace();
            }
            catch (InterruptedException e){
               e.printStackTrace();
            }
            try {
                    // framelength is a signed byte: the mask gives its value 0..255 before the 7
                    // header bytes are added. For example, 0xF0 gives 240 + 7 = 247.
                    while (myInputStream.available() > 0) {
                        // read() gives 0..255, which is narrowed to a signed byte; for example,
                        // 240 is stored as -16 and restored by the 0xFF mask below. Each byte is
                        // checked one at a time, so a chunk holding the end of one frame and the
                        // start of the next is split correctly.
                        bytesReceived.add((byte) myInputStream.read());
                        //-------------------- Get Header Length --------------------
                        if(bytesReceived.size() == 7)
                                framelength = bytesReceived.elementAt(6);

                        //-------------------- Clear the Vector for next frames --------------------
                        if(bytesReceived.size() == ((framelength & 0xFF) + 7)) {
                            {
                                // The whole frame, header included, is passed to the CRC check.
                                if (FrameManager.getInstance().isCRCValid(FrameManager.getInstance().convertVectorToArray(bytesReceived))) {
                                    // Index 7 is the first byte after the 7-byte header. Frames
                                    // with a code from 0x06 to 0x09 are dropped without an ACK, so
                                    // an incoming 0x06, the code sendACK() itself sends, is never
                                    // acknowledged back.
                                    if (bytesReceived.elementAt(7) != 0x06 && bytesReceived.elementAt(7) != 0x07 && bytesReceived.elementAt(7) != 0x08 && bytesReceived.elementAt(7) != 0x09) {
                                        //-------------------- Display Frame and convert it as Byte Array --------------------
                                        byte[] cleanFrame = FrameManager.getInstance().convertVectorToArray(bytesReceived);
                                        // cleanFrame is a separate array, so the buffer can be
                                        // emptied before the ACK and the dispatch, ready for the
                                        // next frame.
                                        bytesReceived.clear();
                                        FrameManager.getInstance().displayRxFrame(cleanFrame);
                                        //-------------------- Send ACK --------------------
                                        sendACK();
                                        //-------------------- Handeling every response in every Activity --------------------
                                        ActivityHandelingMessage(cleanFrame);
                                    } else {
                                        //Discard frames whose code is 0x06 to 0x09.
                                        bytesReceived.clear();
                                    }
                                } else {
                                    // A frame with a bad CRC gets no ACK and is dropped whole, so
                                    // the sender receives no reply for it.
                                    Log.i("#### DEV DEBUG ####", "CRC INVALID");
                                    bytesReceived.clear();
                                }
                            }
                        }
                    }
            } catch (IOException e) {
                // A failed stream stays failed (the link is lost or closed): the thread ends.
                Log.i("#### DEV DEBUG ####", "IOException in Run() Thread - CommunicationThread");
                isAlive = false;
            } catch (Exception e){
                // Other exceptions, such as a failed context cast during dispatch, are only
                // logged, and the loop keeps reading.
                Log.i("#### DEV DEBUG ####", "Exception in Run() Thread - CommunicationThread");
            }
        }
    }

    /**
     * Must be called with the connected socket. If getOutputStream() fails, both streams stay
     * unset; if only getInputStream() fails, the output stream is set and the input stream is not.
     */
    public void setMyStreams(BluetoothSocket bluetoothSocket){
        try
        {
            myOutputStream = bluetoothSocket.getOutputStream();
            myInputStream = bluetoothSocket.getInputStream();
        }
        catch (IOException streamError){
            ErrorManager.getInstance().DisplayError(streamError);
        }
    }

    public String getLatestFrame(){
        if(latestFrame != "test")
            return latestFrame;
        else
            return null;
    }

    //Do not use this function. It may be still here for debugging perposes.
    public boolean sendMessage(String message){
        // Sends raw text ending in CRLF, encoded with the platform default charset, outside the
        // header, CRC and trailer framing.
        message += "\r\n";
        byte[] bytesMessage = message.getBytes();
        try {
            myOutputStream.write(bytesMessage);
            return true;
        }
        catch (IOException ioError){
            return ErrorManager.getInstance().DisplayErrorAndReturnFalse(ioError);
        }
    }

    /**
     * Layout is header FF 01, then the CRC bytes computed over frameContent, then session 00 01,
     * the content, and a final 04 byte.
     */
    public boolean sendFrame(byte[] frameContent){
        byte[] header = { (byte) 0xFF, (byte) 0x01 };
        byte[] CRC = FrameManager.getInstance().transformCRC(frameContent);
        byte[] sessionNumber = { (byte) 0x00, (byte) 0x01 };
        byte[] endOfTransmission = { (byte) 0x04 };

       // The total is 5 bytes plus the CRC and content lengths; for example, a 2-byte CRC and 10
       // bytes of content give 2 + 2 + 2 + 10 + 1 = 17.
       byte[] byteMessage = new byte[header.length + CRC.length + sessionNumber.length + frameContent.length + endOfTransmission.length];

       System.arraycopy(header, 0 , byteMessage, 0, header.length);
       System.arraycopy(CRC, 0, byteMessage, header.length, CRC.length);
       System.arraycopy(sessionNumber, 0, byteMessage, header.length + CRC.length, sessionNumber.length);
       System.arraycopy(frameContent, 0, byteMessage, header.length + CRC.length + sessionNumber.length, frameContent.length);
       System.arraycopy(endOfTransmission, 0, byteMessage, header.length + CRC.length + sessionNumber.length + frameContent.length, endOfTransmission.length);

        try {
            myOutputStream.write(byteMessage);
            // The frame is shown as sent only after write() returns without an error.
            FrameManager.getInstance().displayTxFrame(byteMessage);
            return true;
        }
        catch (IOException ioError){
            return ErrorManager.getInstance().DisplayErrorAndReturnFalse(ioError);
        }
        catch (Exception e){
            // Covers runtime failures such as a null stream when setMyStreams() has not run yet.
            Log.i("#### DEV DEBUG ####", "ERROR IN SENDFRAME");
            return false;
        }
    }

    /**
     * Wraps the single 0x06 byte with CompleteContent() and sends it as an ordinary frame. run()
     * calls this after each accepted frame and before the dispatch.
     */
    public boolean sendACK() {

        byte[] ack = {(byte) 0x06};
        byte[] content = FrameManager.getInstance().CompleteContent(ack);

        return sendFrame(content);
    }

    /**
     * Closes output before input and then clears isAlive. If either stream is null, neither is
     * closed but the flag is still cleared; an IOException from close() skips clearing it.
     */
    public void closing(){
        try {
            if(myOutputStream != null && myInputStream != null) {
                myOutputStream.close();
                myInputStream.close();
            }
            isAlive = false;
        }
        catch (IOException io){
            ErrorManager.getInstance().DisplayError(io);
        }
    }

    /**
     * Routes a frame by the stored activity name, not by the runtime class of the stored context.
     * The two must be updated together when the screen changes.
     */
    public void ActivityHandelingMessage(byte[] cleanFrame){
        final Context ctx = BluetoothApplication.getInstance().getCurrentUIContext();
        String name = BluetoothApplication.getInstance().getCurrentActivityName();

        // Switching on a null name throws NullPointerException, which run() catches and logs.
        switch(name){
            // Each case casts the stored context to the named activity and posts
            // handelingMessage() to that activity's UI thread. The handler therefore runs later,
            // while this thread goes back to reading. A wrong cast throws here, on the reader
            // thread.
            case "SplashScreenActivity_":
                ((SplashScreenActivity_)ctx).runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        ((SplashScreenActivity_) ctx).handelingMessage(cleanFrame);
                    }
                });
                break;

            case "MainActivity_":
                ((MainActivity_)ctx).runOnUiThread(new Runnable() {
                    @Override
                    public void run() {(
                            (MainActivity_) ctx).handelingMessage(cleanFrame);
                    }
                });
                break;

            case "BluetoothActivity_":
                ((BluetoothActivity_)ctx).runOnUiThread(new Runnable() {
                    @Override
                    public void run() {(
                            (BluetoothActivity_) ctx).handelingMessage(cleanFrame);
                    }
                });
                break;

            case "ZoneTuneTestActivity_":
                ((ZoneTuneTestActivity_)ctx).runOnUiThread(new Runnable() {
                    @Override
                    public void run() {(
                            (ZoneTuneTestActivity_) ctx).handelingMessage(cleanFrame);
                    }
                });
                break;

            case "BluereadConfigurationActivity_":
                ((BluereadConfigurationActivity_)ctx).runOnUiThread(new Runnable() {
                    @Override
                    public void run() {(
                            (BluereadConfigurationActivity_) ctx).handelingMessage(cleanFrame);
                    }
                });
                break;

            case "ZoningSetupActivity_":
                //The current context may not be a ZoningSetupActivity_.
                try{
                    ((ZoningSetupActivity_)ctx).runOnUiThread(new Runnable() {
                    @Override
                    public void run() {(
                            (ZoningSetupActivity_) ctx).handelingMessage(cleanFrame);
                    }
                });}
                catch(ClassCastException c){
                    // Only this case catches a failed cast itself and shows it. In the other cases
                    // a ClassCastException reaches run()'s generic catch.
                    ErrorManager.getInstance().DisplayError(c);
                }
                break;

            case "LocatorActivity_":
                ((LocatorActivity_)ctx).runOnUiThread(new Runnable() {
                    @Override
                    public void run() {(
                            (LocatorActivity_) ctx).handelingMessage(cleanFrame);
                    }
                });
                break;

            case "ZoneConfigurationActivity_":
                ((ZoneConfigurationActivity_)ctx).runOnUiThread(new Runnable() {
                    @Override
                    public void run() {(
                            (ZoneConfigurationActivity_) ctx).handelingMessage(cleanFrame);
                    }
                });
                break;

            case "LogExportActivity_":
                ((LogExportActivity_)ctx).runOnUiThread(new Runnable() {
                    @Override
                    public void run() {(
                            (LogExportActivity_) ctx).handelingMessage(cleanFrame);
                    }
                });
                break;

            case "LoRaWANActivity_":
                ((LoRaWANActivity_)ctx).runOnUiThread(new Runnable() {
                    @Override
                    public void run() {(
                            (LoRaWANActivity_) ctx).handelingMessage(cleanFrame);
                    }
                });
                break;

            case "ExpertModeActivity_":
                ((ExpertModeActivity_)ctx).runOnUiThread(new Runnable() {
                    @Override
                    public void run() {(
                            (ExpertModeActivity_) ctx).handelingMessage(cleanFrame);
                    }
                });
                break;

            // A name that matches no case drops the frame, which has already been acknowledged.
            default:
                break;
        }
    }
}
