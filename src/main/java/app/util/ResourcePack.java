/*
 * Loads one resource pack into a static name-to-bytes map shared by the whole program. An index
 * file (the path plus ".i") lists the names in order, and the pack holds each resource's bytes
 * behind a length. load must run before the getters, and clear drops the map.
 */
package app.util;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.util.Hashtable;

import javax.microedition.lcdui.Image;

public final class ResourcePack {
	/**
	 * Four bytes follow each name in the index; they are skipped because sizes come from the pack.
	 */
	private final static int RESOURCE_INDEX_SIZE = 4;//sizeof(int)
    
    private static Hashtable resources;
    
    public static void load(String path){
        try{
            String indexPath = path;
            if(indexPath.charAt(0)!='/') indexPath = new StringBuffer().append("/").append(indexPath).toString();
            if(!indexPath.endsWith(".i")) indexPath = new StringBuffer().append(indexPath).append(".i").toString();
            
            DataInputStream indexStream = new DataInputStream(indexPath.getClass().getResourceAsStream(indexPath));
            short resourceCount = indexStream.readShort();
            String[] resourceNames = new String[resourceCount];
            
            for(int i = 0;i<resourceNames.length;i++){
                resourceNames[i] = indexStream.readUTF();
                indexStream.skip(RESOURCE_INDEX_SIZE);
            }
            indexStream.close();
            
            // A failure while reading the index leaves any previous map in place; from here on,
            // the old map is replaced.
            resources = null;
            resources = new Hashtable();
            // The pack is opened by the path with a slash added when missing, without the ".i"
            // suffix the index gets.
            DataInputStream packStream = new DataInputStream(path.getClass().getResourceAsStream(path.charAt(0)=='/'?path:new StringBuffer().append("/").append(path).toString()));
            for(int i = 0;i<resourceCount;i++){
                // Each entry starts with a big-endian 32-bit length read byte by byte, so bytes
                // 0,0,1,0 give 256; entries pair with names by position.
                byte[] data = new byte[((packStream.read()&0xFF)<<24)|((packStream.read()&0xFF)<<16)|((packStream.read()&0xFF)<<8)|(packStream.read()&0xFF)];
                packStream.readFully(data);
                resources.put(resourceNames[i],data);
            }
            packStream.close();
            
            System.gc();
        }catch(Exception ex){
            ex.printStackTrace();
        }
    }
    
    public static byte[] getBytes(String name){
        return (byte[])resources.get(name);
    }
    
    /**
     * An unknown name gives null from the map, so the lookups here and in getStream need a name
     * that was loaded.
     */
    public static Image getImage(String name){
        byte[] data = (byte[])resources.get(name);
        return Image.createImage(data,0,data.length);
    }
    
    public static DataInputStream getStream(String name){
        byte[] data = (byte[])resources.get(name);
        return new DataInputStream(new ByteArrayInputStream(data));
    }
    
    public static void clear(){
        if(resources!=null){
            resources.clear();
            resources = null;
            System.gc();
        }
    }
    
    public static boolean hasData(){
        if(resources==null||resources.size()<=0) return false;
        return true;
    }
}
