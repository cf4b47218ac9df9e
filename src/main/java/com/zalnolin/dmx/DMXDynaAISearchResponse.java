/*
 * Response body for an AI search, holding the conversation item parsed from the "viewModel" JSON
 * field. Error describes a failed search by type, code and message.
 */
package com.zalnolin.dmx;

import androidx.annotation.Keep;

import com.google.gson.annotations.SerializedName;

@Keep()
public class DMXDynaAISearchResponse {

    @Keep()
    public static class Error {

        /**
         * errorType holds one of these constants; errorCode and errorString keep their defaults (0
         * and null) unless set after construction.
         */
        public static final int kErrorTypeHTTPError = 1;
        public static final int kErrorTypeOffline = 0;
        public static final int kErrorTypeNonMedicalQuery = 3;
        public static final int kErrorTypeAuthenticationError = 4;
        public static final int kErrorTypeUnknown = 999;

        public Error(int type) {errorType = type;}

        public int errorType;
        public int errorCode;
        public String errorString;
    }

    @SerializedName("viewModel")
    public DMXDynaAIConversationItem item;
}
