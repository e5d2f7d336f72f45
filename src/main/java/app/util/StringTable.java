/*
 * Reads a table that maps each key to an array of strings, from a classpath resource or a byte
 * array. The data is a count byte, then for each entry a UTF key, a count byte and that many UTF
 * strings.
 */
package app.util;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.util.Hashtable;

public final class StringTable{
    private Hashtable table;
    
    public StringTable(String path) throws IOException{
        table = new Hashtable();
        readTable(new DataInputStream(this.getClass().getResourceAsStream(path)));
    }
    
    public StringTable(byte[] bytes) throws IOException{
        table = new Hashtable();
        readTable(new DataInputStream(new ByteArrayInputStream(bytes)));
    }
    
    private void readTable(DataInputStream readStream) throws IOException{
        byte blockCount = readStream.readByte();
        for(int a = 0;a<blockCount;a++){
            String key = readStream.readUTF();
            String[] value = new String[readStream.readByte()];
            for(int b = 0;b<value.length;b++){
                value[b] = readStream.readUTF();
            }
            table.put(key,value);
        }
        readStream.close();
    }
    
    /**
     * The key must be present, and pos must lie within its array.
     */
    public final String getString(String key,int pos){
        return ((String[])table.get(key))[pos];
    }
    
    public final String[] getStrings(String key){
        return (String[])table.get(key);
    }
}
