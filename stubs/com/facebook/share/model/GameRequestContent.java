// Requests stand-in: what a game request asks for.
package com.facebook.share.model;

import java.util.ArrayList;
import java.util.List;

public class GameRequestContent {

    public enum Filters {
        APP_USERS, APP_NON_USERS
    }

    private String title;
    private String message;
    private List<String> recipients = new ArrayList<>();
    private Filters filters;

    public String getTitle() {
        return title;
    }

    public String getMessage() {
        return message;
    }

    public List<String> getRecipients() {
        return recipients;
    }

    public Filters getFilters() {
        return filters;
    }

    public static class Builder {
        private final GameRequestContent content = new GameRequestContent();

        public Builder setTitle(String title) {
            content.title = title;
            return this;
        }

        public Builder setMessage(String message) {
            content.message = message;
            return this;
        }

        public Builder setRecipients(List<String> recipients) {
            content.recipients = recipients;
            return this;
        }

        public Builder setFilters(Filters filters) {
            content.filters = filters;
            return this;
        }

        /**
         * Returns the builder's single object, so setters called after build still change it; the
         * real builder makes a new content.
         */
        public GameRequestContent build() {
            return content;
        }
    }
}
