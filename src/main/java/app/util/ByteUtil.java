/*
 * Maps int values between unsigned 0..255 and signed byte form.
 */
package app.util;

public final class ByteUtil{
    public static byte toSignedByte(int b){
        return (byte)(b>127?-(256-b):b);
    }
    
    public static int toUnsignedByte(int b){
        return (b<0?256+b:b);
    }
}
