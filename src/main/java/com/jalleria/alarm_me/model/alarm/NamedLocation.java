package com.jalleria.alarm_me.model.alarm;

import com.jalleria.alarm_me.model.Coordinate;

import java.io.Serializable;

/**
 * A named location is identified by id, name and a coordinate; the builder's id defaults to -1.
 */
public final class NamedLocation implements Serializable {

	/**
	 * -1 when the builder was never given an id.
	 */
	private final long id;
	private final String name;
	private final Coordinate coordinate;

	/**
	 * Built only through NamedLocationBuilder, which checks nothing.
	 */
	private NamedLocation(long id, String name, Coordinate coordinate) {
		this.id = id;
		this.name = name;
		this.coordinate = coordinate;
	}

	public long getId() {
		return this.id;
	}

	public String getName() {
		return this.name;
	}

	public Coordinate getCoordinate() {
		return this.coordinate;
	}

	public static class NamedLocationBuilder implements Serializable {

		/**
		 * -1 means no id was set.
		 */
		private long id = -1;
		private String name = null;
		private Coordinate coordinate = null;

		// default constructor
		public NamedLocationBuilder() {
		}

		/**
		 * Copies fields one by one, so the builder keeps nothing from any earlier location. Throws a
		 * NullPointerException if the location is null.
		 */
		public NamedLocationBuilder copyFrom(final NamedLocation location) {
			this.setId(location.getId());
			this.setName(location.getName());
			this.setCoordinate(location.getCoordinate());
			return this;
		}

		public NamedLocationBuilder setId(long id) {
			this.id = id;
			return this;
		}

		public NamedLocationBuilder setName(String name) {
			this.name = name;
			return this;
		}

		public NamedLocationBuilder setCoordinate(Coordinate coordinate) {
			this.coordinate = coordinate;
			return this;
		}

		public Coordinate getCoordinate() {
			return this.coordinate;
		}

		public String getName() {
			return this.name;
		}

		/**
		 * A location built with no name and no coordinate makes toString throw.
		 */
		public NamedLocation build() {
			return new NamedLocation(this.id, this.name, this.coordinate);
		}
	}

	@Override
	public String toString() {
		// Falls back to the formatted coordinate when there is no name; throws a
		// NullPointerException if the coordinate is null too.
		if (this.name != null && !this.name.isEmpty()) {
			return this.name;
		}
		return this.coordinate.formatCoordinates();
	}
}
