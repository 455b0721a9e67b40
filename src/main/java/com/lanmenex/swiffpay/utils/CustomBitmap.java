package com.lanmenex.swiffpay.utils;

import android.graphics.Bitmap;

import java.nio.Buffer;
import java.nio.ByteBuffer;

/**
 * Converts a bitmap to a 1-bit-per-pixel byte array, preceded by a 62-byte header.
 */
public class CustomBitmap {

	/**
	 * Shared static result. Every call replaces it.
	 */
	private static byte[] mono;
	private static final int headerLength = 62;
	private static final int numOfBytePerBlock = 32;
	
	public static byte[] convertBitmapToByte(Bitmap originalBitmap){
		// The fixed 224x95 size makes each row exactly 28 bytes (224 / 8) with no partial byte.
		Bitmap bitmap_mono = Bitmap.createScaledBitmap(originalBitmap, 224, 95, true);
		
		int img_w = bitmap_mono.getWidth();
		int img_h = bitmap_mono.getHeight();
		
		// Four bytes per ARGB_8888 pixel: 224 x 95 x 4 = 85120 bytes.
		int size = img_w * img_h * 4;
		ByteBuffer buffer = ByteBuffer.allocateDirect(size);
		
		bitmap_mono.copyPixelsToBuffer(buffer);
		
		((Buffer) buffer).clear();
		
		// clear() above resets the position to 0 so get reads from the first pixel. Each 32-byte
		// block holds 8 pixels and becomes 1 output byte: 85120 / 32 + 62 = 2722 bytes.
		byte[] bytes = new byte[buffer.capacity()];
		
		buffer.get(bytes, 0, bytes.length);
		
		//initialize byte array; filler to make it divisible for array.length / numOfBytePerBlock + headerLength
		mono = new byte[bytes.length / numOfBytePerBlock + headerLength];
		
		//set header byte just value 0x00
		for (int i = 0; i < headerLength; i++){
			mono[i] = (byte) 0x00;
		}
		
    	int byteInLine = (img_w / 8) + ((img_w % 8 == 0) ? 0 : 1);
		//rows are written bottom-up, starting from the end of the array
		int mono_index = mono.length;
		// Writing starts one row before the end and steps back a row each time a row fills.
		int[] pixels = null;
    	int color;
    	int sum;
    	int index_offset;
    	//get the rgb color of each pixcel (bitmap is ARGB_8888 format)
		for(int i = 0; i < bytes.length; i = i + numOfBytePerBlock){
    		//avoids the end of string exception
    		if(i + numOfBytePerBlock <= bytes.length){
    			index_offset = (mono_index - headerLength);
    			
    			//next line check
    			if(index_offset % byteInLine == 0){
    				//go back to the first index
    				mono_index =  mono_index - byteInLine;
    			}
    			pixels = new int[8];
   				int j = 0;
   			    for(int pixel = i; pixel < i + numOfBytePerBlock; pixel = pixel+4){	    						
   			    	
   			    	//note: copyPixelsToBuffer gives each ARGB_8888 pixel as R, G, B, A bytes.
   			        int red = bytes[pixel] & 0xff;
   			        if (red < 0) red += 256;
   			        int green = bytes[pixel+1] & 0xff;
   			        if (green < 0) green += 256;
   			        int blue = bytes[pixel+2] & 0xff;
   			        if (blue < 0) blue += 256;
   			        
   			        // Weighted grey level. Below 200 gives a 0 bit, otherwise a 1 bit.
   			        color = (int) (0.3 * red + 0.59 * green + 0.11 * blue);
   			        
   			        //data size is for 32 bytes; 8 lines/block
					if(color < 200)
	    				pixels[j] = 0 << (7-j);//black pixel
	    			else
	    				pixels[j] = 1 << (7-j);//white pixel

	    			j++;
    			}
   			    // Packs the 8 pixels into one byte, with the first pixel in the high bit.
   			    sum = pixels[0] | pixels[1] | pixels[2] | pixels[3] | pixels[4] | pixels[5] | pixels[6] | pixels[7];
    			
    			mono[mono_index] = (byte) (sum & 0xff);
				mono_index++;
				//check to avoid padding					
				if((mono_index - headerLength) % byteInLine == 0){
					//go back to the first index
					mono_index =  mono_index - byteInLine;
				}
    		}
    	}
		
		//set the header property
		//size of the image = width X height
		//img_w X img_h
		mono[18] = (byte)img_w;
	    // Width is written little-endian to bytes 18-21 and height to bytes 22-25. Example: 224
	    // lands in byte 18 and bytes 19-21 stay zero.
	    mono[19] = (byte)(img_w >> 8);
	    mono[20] = (byte)(img_w >> 16);
	    mono[21] = (byte)(img_w >> 24);
	    mono[22] = (byte)img_h;
	    mono[23] = (byte)(img_h >> 8);
	    mono[24] = (byte)(img_h >> 16);
	    mono[25] = (byte)(img_h >> 24);
	    
	    //set the header property 
	    //sets pallete color
	    //white
	    mono[58] = (byte)0xFF; // RED
	    // Bytes 58-60 set one palette colour to white. Bytes 54-57 stay zero.
	    mono[59] = (byte)0xFF; // GREEN
	    mono[60] = (byte)0xFF; // BLUE
		
		return mono;
	}
}
