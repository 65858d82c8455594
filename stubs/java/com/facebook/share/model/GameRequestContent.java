// Stand-in for the Facebook SDK's game request content: recipient, title and message of an
// invitation.
package com.facebook.share.model;

/**
 * Carries only these three fields; the SDK's class also has others, such as recipients, data and
 * action type.
 */
public final class GameRequestContent {

    private final String to;
    private final String title;
    private final String message;

    private GameRequestContent(Builder builder) {
        this.to = builder.to;
        this.title = builder.title;
        this.message = builder.message;
    }

    public String getTo() {
        return to;
    }

    public String getTitle() {
        return title;
    }

    public String getMessage() {
        return message;
    }

    public static class Builder {

        private String to;
        private String title;
        private String message;

        public Builder setTo(String to) {
            this.to = to;
            return this;
        }

        public Builder setTitle(String title) {
            this.title = title;
            return this;
        }

        public Builder setMessage(String message) {
            this.message = message;
            return this;
        }

        public GameRequestContent build() {
            return new GameRequestContent(this);
        }
    }
}
