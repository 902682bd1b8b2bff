/*
 * Downloads one image over its own socket into the emicropadpic folder under MyApplication.local,
 * under the name in ProductImageName. Connect must succeed first. Receive then reads an 8-byte
 * little-endian length header followed by that many image bytes, and Send frames outgoing text
 * with <EOF> in UTF-16LE.
 */
package com.obmenia.network;

import android.util.Log;

import com.obmenia.mhtpad.start.MyApplication;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Socket;

import org.apache.http.util.EncodingUtils;

/** 
 * 网络助手 
 */  
public class DownLoadNetWork {  
	
	public Socket downSocket =null;
	
	/**
	 * Returns true on failure, with a 1500 ms connect timeout.
	 */
	public boolean Connect(String ip,int port) 
	{
		Boolean failed = false;
		downSocket = new Socket();
		InetSocketAddress address = new InetSocketAddress(ip, port);
		try {
			downSocket.connect(address, 1500);
		} catch (Exception e) {
			failed=true;
		}
		return failed;
	}
	
	
	/**
	 * ProductImageName must be set first, because it names the target file. An existing file of
	 * that name is deleted before writing, and a zero length header ends the download with an
	 * empty file. Errors are only logged.
	 */
	public void Receive() {
		try {
			Boolean firstFlag = true;
			Boolean getImage = true;
			long ImageSize = 0;
			long currentSize =0;
			byte[] rs = new byte[10240];
			String path =MyApplication.local;
			File saving = new File(path, "emicropadpic");  
			File file = new File(saving, ProductImageName);
			DataInputStream input = new DataInputStream(downSocket.getInputStream());
			if (!saving.exists()){
				saving.mkdirs();
			}
			if(file.exists()){
				file.delete();
			}
			FileOutputStream imageFile = new FileOutputStream(file);
			do {
				int currentPackageSize =input.read(rs, 0, 10240);
				if(firstFlag)
				{
					//读取图片长度
					byte[] Size = new byte[8];
					Size[0]=rs[0];
					Size[1]=rs[1];
					Size[2]=rs[2];
					Size[3]=rs[3];
					Size[4]=rs[4];
					Size[5]=rs[5];
					Size[6]=rs[6];
					Size[7]=rs[7];
					// Example: the header bytes 10 27 00 00 00 00 00 00 (hex) give 0x2710, so the
					// image is 10000 bytes.
					ImageSize = byteToLong(Size);
					if (ImageSize ==0) {
						getImage = false;
						break;
					}
					//保存文件
					SaveImage(imageFile,rs,0,currentPackageSize);
					firstFlag=false;
					// 长度头不计入图片大小
					currentPackageSize -= 8;
				}else {
					//保存文件
					SaveImage(imageFile,rs,1,currentPackageSize);
				}
				// currentSize counts image bytes only, since the header was subtracted above, so
				// the loop stops once it reaches the header's length.
				currentSize +=currentPackageSize;
			} while (ImageSize>currentSize);
			//关闭下载流
			input.close();
			imageFile.close();
		} catch (Exception e) {
			Log.w("1","1");
		}
	}
	
	public void Send(String message){
		if (downSocket !=null && downSocket.isConnected()) {
			//消息包装
			message = String.format("%s%s", message,"<EOF>");
			DataOutputStream output;
			try {
				output = new DataOutputStream(downSocket.getOutputStream());
				output.write(EncodingUtils.getBytes(message, "UTF-16LE"));
				output.flush();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	}
	/**
	 * Little-endian: b[0] is the least significant byte. Only b[7] is left unmasked, so its sign
	 * becomes the sign of the result.
	 */
	public static long byteToLong(byte[] b) {     
        return (((long) b[7]) << 56) | (((long) b[6] & 0xff) << 48)| (((long) b[5] & 0xff) << 40)| (((long) b[4] & 0xff) << 32) 
                | (((long) b[3] & 0xff) << 24) | (((long) b[2] & 0xff) << 16) | (((long) b[1] & 0xff) << 8) | (((long) b[0] & 0xff));     
    }
	public String ProductImageName;
	/**
	 * A start of 0 marks the first chunk, whose first 8 bytes are the header and are skipped. Any
	 * other start writes the chunk from index 0.
	 */
	public void SaveImage(FileOutputStream imageFile,byte[] rs,int start,int length) throws IOException
	{
		if (start ==0) {
			
			imageFile.write(rs,8, length-8);
		}else {
			imageFile.write(rs,0, length);
		}
	}
	

}
