/*
 * Static volatile fields let one thread publish progress and a message that another thread reads
 * fresh each time. The two values are not updated together atomically.
 */
package com.obmenia.network;

/**
 * 同步进度(0-100)和提示信息: 网络线程里的 Update/TB 写入, 界面轮询读取
 */
public class SyncProcess {
	private static volatile int process = 0;
	private static volatile String processMessage = "";

	public static int getProcess() {
		return process;
	}

	public static void setProcess(int process) {
		SyncProcess.process = process;
	}

	public static String getProcessMessage() {
		return processMessage;
	}

	public static void setProcessMessage(String processMessage) {
		SyncProcess.processMessage = processMessage;
	}
}
