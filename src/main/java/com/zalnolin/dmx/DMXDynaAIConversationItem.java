/*
 * Plain data holder for one Dyna AI conversation entry. Its public fields and nested static types
 * mirror a nested response, covering the answer, recommended content, skills, references,
 * telemetry, headings, feedback, learn-more, follow-up and media sections. Keep stops a shrinker
 * from removing or renaming these classes and fields, so access to them by name still works after
 * shrinking. There are no methods and no validation. Object and array fields stay null until
 * assigned, and primitives default to false or 0.
 */
package com.zalnolin.dmx;

import androidx.annotation.Keep;

@Keep
public class DMXDynaAIConversationItem {
    public String answer;
    public String answerStream;
    public boolean answerFound;
    public boolean streamComplete;

    /**
     * Declares no fields, so an instance carries no data.
     */
    @Keep
    public static class Diagnostics {
    }

    @Keep
    public static class RecommendedContent {
        public String title;
        public Result[] results;
        public boolean hasNotes;

        /**
         * RecommendedContent, WorkplaceSkills, References and Media each declare their own nested
         * Result. They share a simple name but are distinct types, so outside code must qualify
         * them, for example References.Result.
         */
        @Keep
        public static class Result {
            public String id;
            public String title;
            public boolean hasNote;
            public String url;
        }
    }

    @Keep
    public static class WorkplaceSkills {
        public String message;
        public boolean hasNotes;
        public Result[] results;

        @Keep
        public static class Result {
            public String id;
            public String title;
            public String url;
        }
    }

    @Keep
    public static class References {
        public String title;
        public Result[] results;
        public boolean hasNotes;

        @Keep
        public static class Result {
            public String slug;
            public String title;
            public Metadata metadata;
            public boolean hasNote;
            public Section[] sections;

            @Keep
            public static class Metadata {
                public String id;
                public String title;
            }

            @Keep
            public static class Section {
                public String slug;
                public String title;
                public String breadcrumb;
                public String anchor;
                /**
                 * A boxed Integer, unlike the int telemetry counts, so a missing index can stay
                 * null instead of turning into 0.
                 */
                public Integer refIndex;
                public Metadata metadata;

                /**
                 * A separate type from Result.Metadata above; it adds pubType and navigateTo to
                 * the shared id and title.
                 */
                @Keep
                public static class Metadata {
                    public String id;
                    public String title;
                    public PubType pubType;
                    public String[] navigateTo;

                    @Keep
                    public static class PubType {
                        public String id;
                        public String pretty;
                        public String group;
                    }
                }
            }
        }
    }

    @Keep
    public static class TelemetryData {
        public String messageId;
        public String pageToken;
        public String conversationId;
        public String question;
        public String searchTerm;
        /**
         * Being primitive, these counts and timings read as 0 when never set, so a missing value
         * cannot be told apart from a real zero.
         */
        public int conceptCount;
        public int totalTimeInMs;
        public int ragResponseTimeInMs;
        public int searchTimeInMs;
        public boolean disclaimer;
        public int algorithmCount;
        public int videoCount;
        public int imageCount;
        public boolean answerNotFound;
        public String error;
        public String userIntentCategory;
    }

    @Keep
    public static class Heading {
        public String generatedMessage;
        public String answerNotFoundMessage;
    }

    @Keep
    public static class Feedback {
        public boolean enabled;
        public String buttonLabel;
        public String formType;
        public String disclaimer;
        public String successMessage;
    }

    @Keep
    public static class LearnMore {
        public String message;
        public String buttonLabel;
    }

    @Keep
    public static class FollowupQuestions {
        public boolean enabled;
        public String message;
    }

    @Keep
    public static class Media {
        public Item images;
        public Item videos;
        public Item algorithms;

        /**
         * One shape is reused for images, videos and algorithms: a section title plus its results
         * array.
         */
        @Keep
        public static class Item {
            public String title;
            public Result[] results;
        }

        @Keep
        public static class Result {
            public String id;
            public String format;
            public String title;
            public Metadata metadata;
            public String url;
            public String pubType;
            public String copyright;
            public String alt;
            public String description;
            public Link[] links;

            @Keep
            public static class Metadata {
                public String format;
                public String publicId;
            }

            @Keep
            public static class Link {
                public String rel;
                public String href;
            }
        }
    }

    /**
     * Each section object below may be null, so callers must check every level before chaining, as
     * in media.images.results.
     */
    public String question;
    public String query;
    public String[] recommendedQuestions;
    public boolean supported;
    public String conversationId;
    public String messageId;
    public String createdAt;
    public Heading heading;
    public WorkplaceSkills workplaceSkills;
    public RecommendedContent recommendedContent;
    public References references;
    public Diagnostics diagnostics;
    public TelemetryData telemetryData;
    public Feedback feedback;
    public LearnMore learnMore;
    public FollowupQuestions followupQuestions;
    public Media media;
}
