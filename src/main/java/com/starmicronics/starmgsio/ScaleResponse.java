package com.starmicronics.starmgsio;

import java.util.ArrayList;
import java.util.List;

class ScaleResponse {
    private Boolean success = false;
    private String text = null;

    Boolean isSuccess() {
        return success;
    }

    static class ScaleResponseParser {
        /**
         * This is where the parser will put every response it can find in
         * the bytes it has been fed, in the order it recognizes them.
         * getLastResponse() returns the last of them.
         */
        private List<ScaleResponse> responses = new ArrayList<>();

        /**
         * The bytes left over after the last matched response. They are
         * kept so that another parser (e.g. for scale readings) can use them.
         * Matched responses are consumed, even if they report a failure.
         */
        byte[] remainder = new byte[0];

        void parse(byte[] bytes) {
            responses.clear();
            remainder = new byte[0];

            int i = 0;
            while (i < bytes.length) {
                ScaleResponse response = parseAt(bytes, i);
                if (response != null) {
                    responses.add(response);
                    i = bytes.length - remainder.length;
                    continue;
                }
                i++;
            }
        }

        ScaleResponse getLastResponse() {
            if (responses.size() <= 0) {
                return null;
            }

            return responses.get(responses.size() - 1);
        }

        ScaleResponse parseAt(byte[] bytes, int pos) {
            if (pos < 0 || bytes.length < pos) {
                return null;
            }

            if (bytes.length < 1) {
                // One byte minimum
                return null;
            }

            ScaleResponse response = new ScaleResponse();
            int bytesMatched = -1;

            byte[] ACCEPT_WITH_TEXT = {0x41, 0x30, 0x30, 0x0D, 0x0A};
            byte[] REQUEST_ACCEPT = {0x06};
            byte[] REQUEST_INVALID = {0x45, 0x30, 0x31, 0x0D, 0x0A};
            byte[] REQUEST_INVALID_2 = {0x15};

            if(ByteUtils.matchesAt(bytes, pos, ACCEPT_WITH_TEXT)) {
                response.success = true;
                response.text = new String(bytes).substring(pos, pos + 3);
                bytesMatched = 5;
            } else if(ByteUtils.matchesAt(bytes, pos, REQUEST_ACCEPT)) {
                response.success = true;
                bytesMatched = 1;
            // "E01\r\n": request failed
            } else if (ByteUtils.matchesAt(bytes, pos, REQUEST_INVALID)) {
                response.success = false;
                response.text = new String(bytes).substring(pos, pos + 1);
                bytesMatched = 5;
            // 0x15 (NAK): request failed
            } else if (ByteUtils.matchesAt(bytes, pos, REQUEST_INVALID_2)) {
                response.success = false;
                bytesMatched = 1;
            } else {
                return null;
            }

            remainder = new byte[bytes.length - (pos + bytesMatched)];
            System.arraycopy(bytes, pos + bytesMatched, remainder, 0, remainder.length);
            return response;
        }
    }
}
