package com.baidu.mapapi.search.geocode;

import com.baidu.mapapi.search.core.SearchResult;

/**
 * Stand-in for the Baidu search SDK's GeoCodeResult (address to position). The stand-in GeoCoder
 * only reverse-geocodes, so it never makes one; it exists for OnGetGeoCoderResultListener.
 */
public class GeoCodeResult extends SearchResult {
}
