/*
 * Keeps one Namespace per name in a static in-memory table, each holding cookies and ServerSession
 * objects keyed by the scheme-stripped server name. loadNamespace checks the table first, then
 * tries to restore the namespace from StoreManager under a key made from the name's hash, and
 * otherwise registers a new empty one. registerAll writes every cached namespace back. readFrom
 * and writeTo share one layout: name, cookie vector, server count, then each server.
 */
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

public final class Namespace implements BinarySerializable{
    private static Hashtable namespaces;
    static{
        namespaces=new Hashtable();
    }
    public String name;
    public Vector cookies;
    public Hashtable servers;

    private Namespace(String name){
        cookies=new Vector();
        servers=new Hashtable();
        this.name=name;
    }

    /**
     * Sessions are created on first request and reused afterwards; the back-reference to this
     * namespace is reset on every lookup. An empty or null stripped name throws
     * IllegalArgumentException.
     */
    private ServerSession getServer(String serverName){
        String serv=MoshUtil.stripScheme(serverName);
        if(serv==null || serv.length()==0)
            throw new IllegalArgumentException("Namespace.getServer()");
        ServerSession s=(ServerSession)servers.get(serv);
        if(s==null){
            s=new ServerSession(serv);
            servers.put(serv,s);
        }
        s.namespace=this;
        return s;
    }

    public static ServerSession getServer(String namespace, String serverName){
        Namespace ns=loadNamespace(namespace);
        return ns.getServer(serverName);
    }

    /**
     * The key is "NS" followed by the name's hashCode.
     */
    private static String keyFor(String ns){
        return "NS"+ns.hashCode();
    }

    public static Hashtable getNamespaces(){
        return namespaces;
    }
    private static Namespace loadNamespace(String ns){
        if(ns==null || ns.length()==0){
            throw new IllegalArgumentException("Namespace.loadNamespace");
        }
	//find in memory
	Namespace loaded=(Namespace)namespaces.get(ns);
	if(loaded!=null)
	    return loaded;
        else{
            loaded=new Namespace(ns);
            // The namespace is cached whether or not the read succeeds, so a failed read leaves an
            // empty namespace and storage is not consulted again for that name.
            if(StoreManager.getInstance().readObject(keyFor(ns), loaded)){
                namespaces.put(ns, loaded);
                return loaded;
            }

	    namespaces.put(ns,loaded);
            return loaded;
        }
    }

    public static void registerAll(){
        for(Enumeration e=namespaces.elements();e.hasMoreElements();){
            Namespace ns=(Namespace)e.nextElement();
            String key=keyFor(ns.name);
            StoreManager.getInstance().writeObject(key, ns);
        }
    }
    public void readFrom(DataInputStream in) throws IOException{
        name=in.readUTF();
        cookies=(Vector)ObjectSerializer.readObject(in);
        int count=in.readInt();
        servers= new Hashtable(count);
        for(int i=0;i<count;i++){
            ServerSession s=ServerSession.readFrom(in);
            // The back-reference is not part of the stored data, so it is restored for each server
            // read.
            s.namespace=this;
            servers.put(s.server, s);

        }
    }

    public void writeTo(DataOutputStream out) throws IOException{
        out.writeUTF(name);

        ObjectSerializer.writeObject(out,Cookie.copyAll(cookies));
        //serialize server objects
        out.writeInt(servers.size());
        for(Enumeration e=servers.elements();e.hasMoreElements();)
            ((ServerSession)e.nextElement()).writeTo(out);
    }

    public String toString(){
        String s="Namespace: "+name+"\n";
        s+="  Cookies:\n";
        for(Enumeration e=cookies.elements();e.hasMoreElements();)
            s+="    "+e.nextElement()+"\n";
        s+="  Servers:\n";
        for(Enumeration e=servers.elements();e.hasMoreElements();)
            s+="    "+e.nextElement()+"\n";
        return s;
    }

}
