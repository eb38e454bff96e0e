/*
 * Keeps a queue of pending calls into Unity, each a method name, an argument string and a random
 * UUID. The queue is a static list saved to and loaded from a file with Java serialization.
 * Creating an instance appends it to the list, and writeCallBackToQueue then saves the whole list.
 * executeListOfCallBacks sends the queue to Unity as one string, and entries are removed by their
 * UUID.
 */
package in.mellavo;

import android.content.Context;

import com.unity3d.player.UnityPlayer;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.UUID;

public class WriteableCallBackInfo implements Serializable {

    public String methodName;
    public String arguments;

    public UUID identifier;
    /**
     * The shared queue; it may be null until an instance is created or the file is loaded.
     */
    public static ArrayList<WriteableCallBackInfo> listOfCallBacks;

    /**
     * The constructor adds the new instance to the list, so the write that follows already
     * includes it.
     */
    public static void writeCallBackToQueue(String methodName, String arguments){
        WriteableCallBackInfo callBackInfo = new WriteableCallBackInfo(methodName, arguments);
        writeListOfCallBacksToFile();
    }

    /**
     * Removes the first entry whose UUID string matches, from memory only; the file keeps it until
     * the next write. Expects the list to be non-null.
     */
    public static void removeCallBackFromQueue(String identifier){
        for(int i = 0 ; i < listOfCallBacks.size() ; i++){
            if(listOfCallBacks.get(i).identifier.toString().equals(identifier)){
                listOfCallBacks.remove(i);
                break;
            }
        }
    }

    /**
     * Overwrites filesDir/CallBackQueue/CallBackQueue.txt with the serialized list; a failed write
     * is ignored.
     */
    public static void writeListOfCallBacksToFile(){
        Context context = Util.getContext();
        if(context != null) {
            File dir = new File(context.getFilesDir(), "CallBackQueue");
            if (!dir.exists()) {
                dir.mkdir();
            }
            String sFileName = dir.getPath() + "/CallBackQueue.txt";
            try(FileOutputStream fileOutputStream = new FileOutputStream(sFileName)){
                ObjectOutputStream objectOutputStream = new ObjectOutputStream(fileOutputStream);
                objectOutputStream.writeObject(listOfCallBacks);
                objectOutputStream.close();
                fileOutputStream.close();
            }catch (Exception e){
                //TODO handle failure to write
            }
        }
    }

    /**
     * Replaces the in-memory list with the file's contents. If the file is absent or cannot be
     * read, the current list is kept.
     */
    public static void getListOfCallBacksFromFile(){
        Context context = Util.getContext();
        if(context != null) {
            File dir = new File(context.getFilesDir(), "CallBackQueue");
            if (!dir.exists()) {
                dir.mkdir();
            }
            String sFileName = dir.getPath() + "/CallBackQueue.txt";
            try(FileInputStream fileInputStream = new FileInputStream(sFileName)){
                ObjectInputStream objectInputStream = new ObjectInputStream(fileInputStream);
                listOfCallBacks = (ArrayList<WriteableCallBackInfo>) objectInputStream.readObject();
                objectInputStream.close();
                fileInputStream.close();
            }catch (IOException | ClassNotFoundException e){
                //TODO handle failure to read
            }
        }
    }

    WriteableCallBackInfo(String methodName, String arguments){
        this.methodName = methodName;
        this.arguments = arguments;
        this.identifier = UUID.randomUUID();
        // A null or empty list is replaced by a fresh one before this entry is added.
        if(listOfCallBacks == null || listOfCallBacks.size() == 0 ){
            listOfCallBacks = new ArrayList<WriteableCallBackInfo>();
        }
        listOfCallBacks.add(this);
    }
    /**
     * Joins the entries with "_", as in "Foo:1:<uuid>_Bar:2:<uuid>", then drops the trailing
     * separator. Needs at least one entry.
     */
    private static  String getListOfCallBacks(){
        String callBackList = "";
        for(int i = 0 ; i < listOfCallBacks.size() ; i++){
            callBackList += (listOfCallBacks.get(i).toString() + "_");
        }
        return callBackList.substring(0, callBackList.length() - 1 );
    }

    public String toString(){
        return this.methodName + ":" + this.arguments + ":" + this.identifier.toString();
    }

    /**
     * Sends only when the queue is non-empty, which also keeps getListOfCallBacks from cutting an
     * empty string.
     */
    public static void executeListOfCallBacks(){
        if(listOfCallBacks != null && listOfCallBacks.size() > 0) {
            UnityPlayer.UnitySendMessage("NativeCallbackHandler", "ParseInfoFromStorageAndExecuteCallBacks", getListOfCallBacks());
        }
    }
}
