/*
 * Finds a latitude and longitude for a two-letter code by scanning lines of the form code,lat,lng
 * from the given stream, matching the code case-insensitively. The stream is closed at the end of
 * every lookup that reads it, so each instance serves one call.
 */
package com.jalleria.alarm_me.util;

import com.google.android.gms.maps.model.LatLng;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;

public class IsoCodeLatLngReader {
	private static final Logger log = new Logger(IsoCodeLatLngReader.class);

	private InputStream stream;

	public IsoCodeLatLngReader(InputStream stream) {
		this.stream = stream;
	}

	public LatLng findLatLng(final String isoCode) {
		// Any other length returns null without reading or closing the stream.
		if (isoCode == null || isoCode.length() != 2) {
			return null;
		}

		String line;
		LatLng result = null;

		BufferedReader br = new BufferedReader(new InputStreamReader(stream));
		try {
			boolean read = true;
			while (read) {
				read = (line = br.readLine()) != null;

				if (read) {
					String[] split = line.split(",");
					if (split.length == 3 && split[0].toUpperCase().equals(isoCode.toUpperCase())) {
						double lat = Double.parseDouble(split[1]);
						double lng = Double.parseDouble(split[2]);
						result = new LatLng(lat, lng);
						break;
					}
				} else {
					// Reached only when input ends with no matching line, so result stays null.
					log.logThrowable(new RuntimeException("Cannot find match for isoCode: " + isoCode));
				}
			}
		} catch (IOException e) {
			log.logThrowable(e);
		} finally {
			try {
				stream.close();
			} catch (IOException e) {
				log.logThrowable(e);
			}
		}
		return result;
	}
}
