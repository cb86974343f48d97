/*
 * Tracks in Redis which devices have already downloaded a file, so a later download request can go
 * to a peer device or to the SGS server. Each file name and group has a set, keyed
 * "FCS#name#group", that holds whole MediaFile JSON strings; addMediaFile adds to it, and
 * delMediaFile and deleteFcsCache remove from it. getRedirectUrl reads that set, picks a random
 * online peer, and sends the request to SGS if there is none or if the requester's stored download
 * deadline has passed. setSgsAddress must be called before any URL is built.
 */
package com.cyridex.fcs.cache;

import com.google.gson.Gson;
import com.cyridex.fcs.common.PropertyUtil;
import com.cyridex.fcs.common.StringUtil;
import com.cyridex.fcs.pojo.MediaFile;
import com.cyridex.fcs.redis.RedisClient;
import com.cyridex.fcs.util.DateUtil;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.log4j.Logger;

import redis.clients.jedis.Jedis;

public class FcCache {
	private static Logger logger = Logger.getLogger(FcCache.class);

	/**
	 * Concatenated directly in front of the file name or url with nothing between them; while
	 * unset it is null, and string concatenation writes it as "null".
	 */
	private static String sgsAddress = null;

	public static void setSgsAddress(String sgsAddress) {
		FcCache.sgsAddress = sgsAddress;
	}

	public static void addMediaFile(MediaFile mediaFile) {
		String key = "FCS#" + mediaFile.getFileName() + "#"
				+ mediaFile.getGroupId();

		Gson gson = new Gson();
		String json = gson.toJson(mediaFile);
		// PropertyUtil returns 0 for a missing or empty value, which falls back to 86400 seconds,
		// one day.
		int expire = PropertyUtil.getPropertyAsInt("file.expire.time");// 获取有效期，单位s
		if (expire == 0) {
			expire = 24 * 60 * 60;
		}
		RedisClient.sadd(key, json, expire);

		// 以前在别的设备下载过这个文件，准备下载这个文件又下载成功，需要把相关记录删除。

		String fcsKey = "FCS#" + mediaFile.getDeviceId() + "#"
				+ mediaFile.getFileName() + "#downloadTimeout";
		// Deleting this deadline makes judgeSlaveDevDownloadTimeout start a fresh deadline on the
		// device's next request for the file.
		RedisClient.delKey(fcsKey);

		// SGS
		String sgsKey = "SGS#" + mediaFile.getFileName() + "#"
				+ mediaFile.getGroupId();
		RedisClient.srem(sgsKey, mediaFile.getDeviceId());

		sgsKey = "SGS#" + mediaFile.getDeviceId() + "#"
				+ mediaFile.getFileName() + "#Salve";
		RedisClient.delKey(sgsKey);

	}

	public static void delMediaFile(MediaFile mediaFile) {
		String key = "FCS#" + mediaFile.getFileName() + "#"
				+ mediaFile.getGroupId();

		// The FCS set holds whole JSON strings, so matches are found by parsing each member; the
		// SGS set is given the plain device id.
		deleteFcsCache(key, mediaFile.getDeviceId());

		String sgsKey = "SGS#" + mediaFile.getFileName() + "#"
				+ mediaFile.getGroupId();
		RedisClient.srem(sgsKey, mediaFile.getDeviceId());
	}

	public static String getRedirectUrl(MediaFile mediaFile, String url) {
		String key = "FCS#" + mediaFile.getFileName() + "#"
				+ mediaFile.getGroupId();

		Set<String> set = RedisClient.getSetList(key);

		if (set == null || set.size() == 0) {
			logger.info("deviceId= " + mediaFile.getDeviceId() + " groupId="
					+ mediaFile.getGroupId() + " download filename ="
						+ mediaFile.getFileName() + " no device in group has down use sgs");			
			// An empty or missing set means no device in the group has the file yet.
			return combineSgsAdd(mediaFile);
		}

		Iterator<String> it = set.iterator();

		Gson gson = new Gson();

		List<MediaFile> redirects = new ArrayList<MediaFile>();

		while (it.hasNext()) {
			String tempJson = it.next();

			if (tempJson != null && !"".equals(tempJson)) {
				MediaFile file = gson.fromJson(tempJson, MediaFile.class);

				if (file == null)
					continue;

				// 自己
				if (file.getDeviceId().equals(mediaFile.getDeviceId()))
					continue;

				if (!judgeDeviceIsOnline(file.getDeviceId())) // 不在线
					continue;

				redirects.add(file);
			}

		}

		if (redirects.size() == 0) {
			// 没有主

			logger.info("deviceId= " + mediaFile.getDeviceId() + " groupId="
					+ mediaFile.getGroupId() + " download filename ="
					+ mediaFile.getFileName() + " no group deviceId isOnline use sgs");

			return combineSgsAdd(mediaFile);
		}

		// Math.random is in [0,1), so with 3 candidates the index is 0, 1 or 2.
		int index = (int) (Math.random() * redirects.size());

		// 判断超过指定阀值没有下载，就让sgs去下载。
		MediaFile temp = redirects.get(index);

		// The deadline is keyed by the requesting device. The first check stores now plus
		// slave.redirect.timeout minutes and returns false. With 10 minutes, a first request at
		// 12:00 stores 12:10, and a request at 12:11 goes to SGS.
		boolean isTimeout = judgeSlaveDevDownloadTimeout(mediaFile.getDeviceId(), 
				mediaFile.getFileName()); 
		
		
		if(isTimeout) {
			String redirectUrl = combineSgsAdd(url);
                    
			// Keeps only the text before the first "?", so the SGS URL has no query string.
			String[] params = redirectUrl.split("\\?");
			
			if(params.length > 1)
				redirectUrl = params[0];	

			logger.info("deviceId= " + mediaFile.getDeviceId()
					+ " download filename =" + mediaFile.getFileName()
					+ " from master device timeout "
					+ " redirect to SGS, directUrl= " + redirectUrl);

			return redirectUrl;
		}else {
			logger.info("deviceId= " + mediaFile.getDeviceId() + " groupId="
				+ mediaFile.getGroupId() + " download filename ="
				+ mediaFile.getFileName() + " redirect to deviceId" + temp.getDeviceId() + " directUrl="
				+ temp.getRedirectUrl());
		
			return temp.getRedirectUrl();
		}

	}
	
	/**
	 * 
	 * @param deviceId 从设备id
	 * @param fileName 从设备的下载文件名称
	 * @return true下载超时，false下载未超时
	 */
	private static boolean judgeSlaveDevDownloadTimeout(String deviceId,
			String fileName) {
		String key = "FCS#" + deviceId
				+ "#" + fileName + "#downloadTimeout";
		String value = RedisClient.get(key);
		
		// A blank value means no deadline yet, or it was cleared by addMediaFile.
		if (StringUtil.stringIsBlank(value)) {
			// 没有进行reset，设置超时时间，超过这一时间，认为失败了
			Calendar now = Calendar.getInstance();
			int time = PropertyUtil.getPropertyAsInt("slave.redirect.timeout");
			now.add(Calendar.MINUTE, time);

			RedisClient.set(
					key,
					DateUtil.convertDate2String(now.getTime(),
							DateUtil.DEFAULT_DATE_TIME));
			return false;
		}
		
		Date now = new Date();
		// 时间已经超过理论下载完成时间
		Date date = DateUtil.convertString2Date(value, DateUtil.DEFAULT_DATE_TIME);
		// A stored value that cannot be parsed counts as not timed out.
		if (date != null) {

			if (DateUtil.compareTime(now, date) > 0) {
				// 下载超时
				return true;
			} else {
				return false;
			}
		} else {
			return false;
		}
	}

	public static String combineSgsAdd(MediaFile mediaFile) {
		// A value of 0 or a missing tls.enable gives plain http.
		String prefix = (PropertyUtil.getPropertyAsInt("tls.enable") == 0) ? "http://"
				: "https://";
		return String.format(
				prefix
						+ "%s?src=fcs&doRate=%d&groupId=%s&deviceId=%s", sgsAddress + mediaFile.getFileName(),
				mediaFile.getDoRate(),
				mediaFile.getGroupId(), mediaFile.getDeviceId());

	}

	public static String combineSgsAdd(String url) {
		String prefix = (PropertyUtil.getPropertyAsInt("tls.enable") == 0) ? "http://"
				: "https://";
		return prefix + sgsAddress + url;

	}

	public static boolean judgeDeviceIsOnline(String deviceId) {
		// The device counts as online unless its hash is missing or empty, its isOnline field is
		// absent, or that field is exactly "0". Any other value, such as "1", counts as online.
		Map<String, String> map = RedisClient.hgetallValue("device:" + deviceId);

		if (map == null || map.size() == 0) {
			return false;
		} else {
			String isOnline = map.containsKey("isOnline") ? map
					.get("isOnline") : "0";

			if ("0".equals(isOnline))
				return false;
			else
				return true;
		}

	}

	public static void deleteFcsCache(String key, String deviceId) {

		Jedis jedis = null;
		try {
			Gson gson = new Gson();
			// The pooled connection is handed back in finally, even if JSON parsing throws partway
			// through.
			jedis = RedisClient.pool.getResource();
			Set<String> set = jedis.smembers(key);

			if (set != null && set.size() > 0) {
				Iterator<String> it = set.iterator();
				while (it.hasNext()) {
					String temp = it.next();

					if (temp != null && !"".equals(temp)) {
						MediaFile mediaFile = gson.fromJson(temp, MediaFile.class);
						
						if (mediaFile != null && deviceId.equals(mediaFile.getDeviceId())) {
							jedis.srem(key, temp);
						}
					}
				}
			}

		} finally {
			if (jedis != null)
				RedisClient.pool.returnResource(jedis);
		}

	}

}
