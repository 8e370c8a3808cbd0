/*
 * Reports device facts: the model name from Build, the processor count available to the VM, and
 * cpu0's maximum frequency read from sysfs.
 */
package com.nordarex.wsviewhelpersdk.util;

import android.os.Build;

import java.io.BufferedReader;
import java.io.FileReader;
import java.io.IOException;

public class OsUtil {

	/**
	 * 设备型号
	 */
	public static String getModelName() {
		return Build.MODEL;
	}

	/**
	 * CPU核数
	 */
	public static int getNumCores() {
		return Runtime.getRuntime().availableProcessors();
	}

	/**
	 * cpu0最大频率(KHz)，读取失败返回"0"
	 */
	public static String getMaxCpuFreq() {
		// Stays "0" when the file can't be opened or is empty; otherwise the trimmed first line is
		// returned.
		String result = "0";
		BufferedReader reader = null;
		try {
			reader = new BufferedReader(new FileReader("/sys/devices/system/cpu/cpu0/cpufreq/cpuinfo_max_freq"));
			String line = reader.readLine();
			if (line != null) {
				result = line.trim();
			}
		} catch (IOException e) {
			// 无法读取时用默认值
		} finally {
			// Closed in finally, so the reader is released whether or not reading failed.
			if (reader != null) {
				try {
					reader.close();
				} catch (IOException e) {
				}
			}
		}
		return result;
	}
}
