/*
 * Maps one value through a rule that kind selects. Kind 0 tests a File for visibility. Kinds 1 and
 * 4 turn a byte into hex text. Kinds 2 and 3 return a question mark, and any other kind returns an
 * empty string.
 */
package com.lorradex.schoolschedule;

import kotlin.jvm.functions.Function1;
import java.io.File;

/**
 * Stateless converter chosen by kind.
 */
public final class ValueConverter implements Function1 {
    public final int kind;

    public ValueConverter(int kind) {
        this.kind = kind;
    }

    @Override
    public final Object invoke(Object obj) {
        return switch (kind) {
            case 0 -> AndroidAPI.isVisibleAppFile((File) obj);
            case 1 -> {
                // obj must be a boxed Byte; a null one throws when unboxed.
                byte b = (byte) (Byte) obj;
                yield BridgeGate.Companion.formatHexByte(b);
            }
            case 2 -> "?";
            case 3 -> "?";
            case 4 -> {
                byte b = (byte) (Byte) obj;
                // Masking with 0xff keeps negative bytes at two digits: byte -1 becomes 255 and
                // prints as FF.
                yield String.format("%02X", b & 0xff);
            }
            default -> {
                yield "";
            }
        };
    }
}
