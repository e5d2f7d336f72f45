package app.util;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;

import javax.microedition.rms.RecordStore;

/**
 * 打开 RMS 存储器
 * Open RMS Storage
 * 
 */
public final class RecordStoreUtil {
    /**
     * Only one store is open at a time; every method works on this shared handle.
     */
    public static RecordStore store;
    
    /** 创建RMS的过程入口(不具备覆写能力) */
    /** Create RMS Data (created but not overwritten) */
    public static void createStore(String name,int recordCount,byte[][] data){
        try{
            // Reopening is skipped when the named store is already current, so its records are
            // left untouched.
            if(store==null||!store.getName().equals(name)){
                //写入RMS储存器中
                //Write RMS Data
                // A store left open under another name is closed before the handle is replaced.
                closeStore();
                store=RecordStore.openRecordStore(name,true);
                // Records are added only to an empty store; an existing store keeps its contents.
                if(store.getNumRecords()==0){
                    if(data==null){
                        // Without data, each record gets a single zero byte as a placeholder.
                        byte[] d = new byte[]{0};
                        for(int i=0;i<recordCount;i++){
                            store.addRecord(d,0,d.length);
                        }
                    }else{
                        for(int i=0;i<recordCount;i++){
                            // With data, data must hold at least recordCount entries.
                            store.addRecord(data[i],0,data[i].length);
                        }
                    }
                }
            }
        }catch(Exception ex){
            ex.printStackTrace();
        }
    }
    
    /** 创建RMS的过程入口 */
    /** Create RMS Data */
    public static void prepareStore(String name,int recordCount){
        try{
            // Calling again for the current store does nothing, so it is not reset a second time.
            if(store!=null&&store.getName().equals(name)) return;
            //写入RMS储存器中
            //Write RMS Data
            closeStore();
            store=RecordStore.openRecordStore(name,true);
            byte[] data = new byte[]{0};
            if(store.getNumRecords()==0){
                // Five records are assumed; a new store gets them added, an existing one has
                // records 1 to 5 overwritten with a zero byte.
                for(int i=0;i<5;i++){
                    store.addRecord(data,0,data.length);
                }
            }else{
                for(int i=0;i<5;i++){
                    store.setRecord(i+1,data,0,data.length);
                }
            }
        }catch(Exception ex){
            ex.printStackTrace();
        }
    }
    
    /** 复制RMS数据到另一个存储器 */
    /** Copy RMS Data to another store */
    public static void migrateStore(String fromName,String toName){
        try{
            // The source is opened unless it is already the current store; any other open store
            // is closed first. The copy runs either way.
            if(store==null||!store.getName().equals(fromName)){
                closeStore();
                //写入RMS储存器中
                //Write RMS Data
                store=RecordStore.openRecordStore(fromName,true);
            }
            byte[][] tempData = new byte[store.getNumRecords()][];
            for(int i=0;i<tempData.length;i++){
                // RMS record IDs start at 1, so array index i maps to ID i+1.
                tempData[i] = store.getRecord(i+1);
            }
            // The source is closed before the target opens, so the target becomes the current
            // store afterwards.
            store.closeRecordStore();
            store=RecordStore.openRecordStore(toName,true);
            if(store.getNumRecords()==0){
                for(int i=0;i<tempData.length;i++){
                    store.addRecord(tempData[i],0,tempData[i].length);
                }
            }else{
                for(int i=0;i<tempData.length;i++){
                    // Overwriting assumes the target already holds at least as many records as
                    // the source.
                    store.setRecord(i+1,tempData[i],0,tempData[i].length);
                }
            }
        }catch(Exception ex){
            ex.printStackTrace();
        }
    }
    
    /** 关闭 RMS 存储器 */
    /** Close RMS Data */
    public static void closeStore(){
        if(store!=null){
            try{
                store.closeRecordStore();
                store = null;
                System.gc();
            }catch(Exception ex){
                ex.printStackTrace();
            }
        }
    }
    
    /** 保存ID段落信息 */
    /** Save Record */
    public static void saveRecord(byte[] data,int recordID){
        try{
            // With no open store the save is silently ignored.
            if(store==null) return;
            if(store.getNumRecords()>0){
                store.setRecord(recordID,data,0,data.length);
            }else{
                // An empty store gets the record appended, and recordID is then ignored.
                store.addRecord(data,0,data.length);
            }
        }catch(Exception ex){
            ex.printStackTrace();
            // The caller learns that the write failed.
            throw new RuntimeException(ex.toString());
        }
    }
    
    /** 载入ID段落信息 */
    /** Load Save Record */
    public static byte[] loadRecord(int recordID){
        try{
            // Null is returned both when no store is open and when the store is empty.
            if(store==null||store.getNumRecords()<=0) return null;
            return store.getRecord(recordID);
        }catch(Exception ex){
            ex.printStackTrace();
        }
        return null;
    }
    
    /** 载入ID段落信息 */
    /** Load Save Record */
    public static DataInputStream loadStream(int recordID){
        try{
            // A null record makes the stream constructor fail, and null is returned.
            return new DataInputStream(new ByteArrayInputStream(loadRecord(recordID)));
        }catch(Exception ex){
            ex.printStackTrace();
        }
        return null;
    }
}
