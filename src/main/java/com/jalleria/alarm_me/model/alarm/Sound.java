package com.jalleria.alarm_me.model.alarm;

import com.jalleria.alarm_me.model.Coordinate;

import java.io.Serializable;

/**
 * A sound is identified by id, name and a coordinate; the builder's id defaults to -1.
 */
public final class Sound implements Serializable {

	private final long id;
	private final String name;
	private final Coordinate source;

	private Sound(long id, String name, Coordinate source) {
		this.id = id;
		this.name = name;
		this.source = source;
	}

	public long getId() {
		return this.id;
	}

	public String getName() {
		return this.name;
	}

	public Coordinate getSource() {
		return this.source;
	}

	public static class SoundBuilder implements Serializable {

		private long id = -1;
		private String name = null;
		private Coordinate source = null;

		// default constructor
		public SoundBuilder() {
		}

		/**
		 * Copies fields one by one, so the builder keeps nothing from any earlier sound. Throws a
		 * NullPointerException if the sound is null.
		 */
		public SoundBuilder copyFrom(final Sound source) {
			this.setId(source.getId());
			this.setName(source.getName());
			this.setSource(source.getSource());
			return this;
		}

		public SoundBuilder setId(long id) {
			this.id = id;
			return this;
		}

		public SoundBuilder setName(String name) {
			this.name = name;
			return this;
		}

		public SoundBuilder setSource(Coordinate coordinate) {
			this.source = coordinate;
			return this;
		}

		public Coordinate getSource() {
			return this.source;
		}

		public String getName() {
			return this.name;
		}

		public Sound build() {
			return new Sound(this.id, this.name, this.source);
		}
	}

	@Override
	public String toString() {
		// Falls back to the formatted coordinate when there is no name; throws a
		// NullPointerException if the coordinate is null too.
		if (this.name != null && !this.name.isEmpty()) {
			return this.name;
		}
		return this.source.formatCoordinates();
	}
}
