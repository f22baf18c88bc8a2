/*
 * Request handler that reads a tagged binary response and turns each record into arguments pushed
 * on the breamVm stack, followed by a numbered event. parseBody checks the leading encoding byte
 * and reads the header. It then loops: it reads one record and, inside an
 * Application.instance.beginCall, pushes that record's data and posts the event. Each path that
 * posts no event calls endCall itself. Errors from the base request, from reportError and from
 * unknown record codes all end in event 54 or event 60. fillPlatformInfo overwrites selected
 * platform slots after the base class fills them.
 */
package com.opera.mini;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Stack;
import java.util.Vector;

import unnamed.DeviceInfo;

final class ProtocolHandler extends RequestBase {
    ProtocolHandler(String ua, int mode, int form, String url, boolean staticData) {
        super(ua, mode, form, url, staticData, 1);
    }

    @Override
    protected final InputStream wrapStream(InputStream is) {
        return new BufferedInput(is);
    }

    // Reads tagged records until an end (5) or error (6) record arrives.
    @Override
    protected final void parseBody(DataInputStream in) throws IOException {
        // Holds the names from code 2 records so that later code 4 records can pop them; it exists
        // only for this one response body.
        Stack stringStack = new Stack();
        // The first byte must be 1, or error code 0 is posted through reportError and nothing more
        // is read.
        if (in.readByte() != 1) {
            this.reportError(0, "Unsupported encoding");
            return;
        }
        this.readHeader(in);
        // readHeader can set cancelled; in that case no records are read.
        if (this.cancelled) {
            return;
        }
        byte code;
        do {
            String[] attributes;
            String text;
            // A code 2 record has a UTF name, a short pair count and twice that many UTF strings;
            // codes 3 and 6 carry one UTF string; the other codes carry no payload.
            code = in.readByte();
            switch (code) {
                case 2:
                    text = in.readUTF();
                    // The short counts pairs, so a count of 3 reads 6 strings; a zero or negative
                    // count leaves attributes null.
                    int size = in.readShort() * 2;
                    if (size > 0) {
                        attributes = new String[size];
                        for (int i = 0; i < size; ++i) {
                            attributes[i] = in.readUTF();
                        }
                        break;
                    }
                    attributes = null;
                    break;
                case 3:
                case 6:
                    text = in.readUTF();
                    attributes = null;
                    break;
                default:
                    text = null;
                    attributes = null;
            }
            // With no open application the record is still consumed; continue jumps to the loop
            // test, so a code 5 or 6 record still ends the loop.
            if (Application.instance == null || Application.instance.isClosed()) continue;
            try {
                Application.instance.beginCall();
                if (this.cancelled) {
                    Application.instance.endCall();
                    break;
                }
                switch (code) {
                    case 3: {
                        Application.breamVm.apush(Application.breamVm.wrapString(text));
                        this.postEvent(57);
                        break;
                    }
                    case 2: {
                        // Saved so the matching code 4 record can report the same name.
                        stringStack.push(text);
                        Application.breamVm.apush(Application.breamVm.wrapString(text));
                        if (attributes != null) {
                            // The attributes go across as one native array, and 0 is pushed when
                            // there are none, so event 56 always receives two arguments.
                            Application.breamVm.allocateNativeArrayData(attributes.length);
                            for (int i = 0; i < attributes.length; ++i) {
                                Application.breamVm.pushString(attributes[i]);
                            }
                            Application.breamVm.apush(Application.breamVm.wrapNativeArrayData());
                        } else {
                            Application.breamVm.apush(0);
                        }
                        this.postEvent(56);
                        break;
                    }
                    case 6: {
                        Application.breamVm.apush(Application.breamVm.wrapString(text));
                        // Server-sent error records always report error code 0 with their message.
                        Application.breamVm.ipush(0);
                        this.postEvent(60);
                        break;
                    }
                    case 4: {
                        // A 4 with no element open posts nothing, and its call ends here.
                        if (stringStack.isEmpty()) {
                            Application.instance.endCall();
                            break;
                        }
                        Application.breamVm.apush(Application.breamVm.wrapString((String)stringStack.pop()));
                        this.postEvent(58);
                        break;
                    }
                    case 1: {
                        this.postEvent(55);
                        break;
                    }
                    case 5: {
                        this.postEvent(59);
                        break;
                    }
                    default: {
                        // For example, code 9 posts "Protocol error (9)" with code 0, the same
                        // shape as a code 6 record.
                        Application.breamVm.apush(Application.breamVm.wrapString("Protocol error (" + code + ")"));
                        Application.breamVm.ipush(0);
                        this.postEvent(60);
                        // Setting code to 6 makes the loop stop after an unknown record.
                        code = 6;
                    }
                }
            }
            catch (RuntimeException ignored) {}
        } while (!this.cancelled && code != 5 && code != 6);
    }

    @Override
    protected final void handleError(int code, String message, Vector headers) {
        // Event 54 is posted after the base handling, unless the request was cancelled.
        super.handleError(code, message, headers);
        if (!this.cancelled) {
            this.postEvent(54);
        }
    }

    @Override
    protected final void reportError(int code, String message) {
        // Uses the same guard as parseBody and pushes the same message-then-code pair with event
        // 60, so callers see one error shape; a null message becomes "Unspecified error".
        if (Application.instance == null || Application.instance.isClosed()) {
            return;
        }
        try {
            Application.instance.beginCall();
            if (this.cancelled) {
                Application.instance.endCall();
            } else {
                Application.breamVm.apush(Application.breamVm.wrapString(message == null ? "Unspecified error" : message));
                Application.breamVm.ipush(code);
                this.postEvent(60);
            }
        }
        catch (RuntimeException ignored) {}
    }

    @Override
    protected final void fillPlatformInfo(Object[] slots, int[] state) {
        // The base values are filled first and then the listed indices are replaced; state[75]
        // receives the character code of the literal's first character.
        super.fillPlatformInfo(slots, state);
        slots[3] = AppUtils.getSystemProperty("microedition.platform");
        slots[54] = "WebClient/7.8.40384/hifi/vendor_7_8u18/" + DeviceInfo.getCampaign();
        state[74] = 109;
        state[75] = "android".charAt(0);
        slots[34] = "vendor_7_8u18";
        slots[49] = DeviceInfo.getOsName();
        slots[57] = DeviceInfo.getModel();
        slots[41] = AppUtils.clientId;
    }
}
