package com.jalleria.alarm_me.model.custom_view.custom_normal_views.suggestive_view;

public class Suggestion {
    private String name;
    private String subtitle;

    public Suggestion(String name, String subtitle) {
        this.name = name;
        this.subtitle = subtitle;
    }

    public String getName() {
        return name;
    }

    public String getSubtitle() {
        return subtitle;
    }

    @Override
    public boolean equals(Object obj) {
        if (!(obj instanceof Suggestion)) {
            return false;
        }

        Suggestion that = (Suggestion) obj;
        // Names are compared case-insensitively; subtitle is ignored. A null name throws here.
        return name.equalsIgnoreCase(that.name);
    }

    @Override
    public int hashCode() {
        return name.toLowerCase().hashCode();
    }
}
