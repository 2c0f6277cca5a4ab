package com.baidu.mapapi.search.geocode;

import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.baidu.mapapi.search.core.SearchResult;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Stand-in for the Baidu search SDK's GeoCoder: reverseGeoCode answers, on the main thread, with
 * the nearest row of the region table /regions.csv on the classpath (UTF-8, header
 * province,city,county,county_code,lat,lon; the backend stand-in serves the same table as its
 * county list). The county is the result's district. An empty or missing table gives a
 * RESULT_NOT_FOUND result.
 */
public class GeoCoder {
	private static List<Region> regions;

	private final Handler handler = new Handler(Looper.getMainLooper());
	private OnGetGeoCoderResultListener listener;

	public static GeoCoder newInstance() {
		return new GeoCoder();
	}

	public void setOnGetGeoCodeResultListener(OnGetGeoCoderResultListener listener) {
		this.listener = listener;
	}

	public boolean reverseGeoCode(ReverseGeoCodeOption option) {
		final ReverseGeoCodeResult result = reverse(option.location == null ? null
				: nearest(option.location.latitude, option.location.longitude));
		handler.post(new Runnable() {
			@Override
			public void run() {
				if (listener != null)
					listener.onGetReverseGeoCodeResult(result);
			}
		});
		return true;
	}

	/** releases the search instance: results not yet delivered are dropped */
	public void destroy() {
		listener = null;
	}

	private static ReverseGeoCodeResult reverse(Region r) {
		if (r == null)
			return new ReverseGeoCodeResult(SearchResult.ERRORNO.RESULT_NOT_FOUND, null);
		ReverseGeoCodeResult.AddressComponent a = new ReverseGeoCodeResult.AddressComponent();
		a.province = r.province;
		a.city = r.city;
		a.district = r.county;
		return new ReverseGeoCodeResult(SearchResult.ERRORNO.NO_ERROR, a);
	}

	private static Region nearest(double lat, double lon) {
		Region best = null;
		double bestDist = Double.MAX_VALUE;
		for (Region r : regions()) {
			// degrees of longitude shrink with the cosine of the latitude
			double dx = (r.lon - lon) * Math.cos(Math.toRadians((r.lat + lat) / 2));
			double dy = r.lat - lat;
			double d = dx * dx + dy * dy;
			if (d < bestDist) {
				bestDist = d;
				best = r;
			}
		}
		return best;
	}

	private static synchronized List<Region> regions() {
		if (regions != null)
			return regions;
		List<Region> list = new ArrayList<Region>();
		InputStream in = GeoCoder.class.getResourceAsStream("/regions.csv");
		if (in == null) {
			Log.w("GeoCoder", "/regions.csv not on the classpath");
		} else {
			try {
				BufferedReader reader = new BufferedReader(new InputStreamReader(in,
						StandardCharsets.UTF_8));
				String line = reader.readLine();
				List<String> header = Arrays.asList(line == null ? new String[0]
						: line.replace("\uFEFF", "").trim().split(","));
				int province = header.indexOf("province");
				int city = header.indexOf("city");
				int county = header.indexOf("county");
				int lat = header.indexOf("lat");
				int lon = header.indexOf("lon");
				while ((line = reader.readLine()) != null) {
					if (line.trim().length() == 0)
						continue;
					String[] f = line.trim().split(",");
					Region r = new Region();
					r.province = f[province];
					r.city = f[city];
					r.county = f[county];
					r.lat = Double.parseDouble(f[lat]);
					r.lon = Double.parseDouble(f[lon]);
					list.add(r);
				}
				reader.close();
			} catch (Exception e) {
				Log.e("GeoCoder", "bad /regions.csv", e);
			}
		}
		regions = list;
		return regions;
	}

	private static class Region {
		String province;
		String city;
		String county;
		double lat;
		double lon;
	}
}
