package com.mc.api.scheduler;

import com.mc.api.common.IScriptingXMLObjectBase;
import com.mc.api.common.XMLBackedObjectBase;
import com.mc.api.common.XMLManagerBase;
import com.mc.api.common.exception.NoSuchResourceException;
import com.mc.api.scheduler.codegen.TransactionGroupParser;
import com.mc.api.util.NameUtils;
import com.mc.common.DataNode;

/**
 * This class represents a transaction group script.
 * 
 */
public class TransactionGroup extends XMLBackedObjectBase implements IScriptingXMLObjectBase {
    /**
     * Get a transaction group for the supplied {@code Transaction}.
     * 
     * @param t Transaction
     * @return an instance of TransactionGroup
     * @throws NoSuchResourceException if the transaction group file does not exist
     */
    public static TransactionGroup get(Transaction t) throws NoSuchResourceException {
        // The group file lives in the transaction's folder and is named after that folder. A null
        // transaction passes a null path on to get(String).
        String groupPath = null;

        if (t != null) {
            // "/base/root/group/transaction.xml"
            String path = t.getPath();
            // A path without "/" makes lastIndexOf return -1, and substring then throws
            // StringIndexOutOfBoundsException.
            String folderPath = path.substring(0, path.lastIndexOf("/")); // "/base/root/group"
            // The leading slash is kept on purpose; it supplies the separator when this is
            // appended to folderPath.
            String folderName = folderPath.substring(folderPath.lastIndexOf("/")); // "/group"
            groupPath = NameUtils.getNormalizedPath(folderPath + folderName + ".xml"); // "/base/root/group/group.xml"
        }

        return get(groupPath);
    }

    /**
     * Get a transaction group.
     * 
     * @param path path to the transaction group
     * @return an instance of TransactionGroup
     * @throws NoSuchResourceException if the file does not exist
     */
    public static TransactionGroup get(String path) throws NoSuchResourceException {
        return manager.factory(path);
    }

    private static final XMLManagerBase<TransactionGroup> manager = new XMLManagerBase<TransactionGroup>(
            TransactionGroup.class) {
        @Override
        protected TransactionGroup buildObject(String filePath, DataNode dataNode) {
            return fromDataNode(filePath, dataNode);
        }

        @Override
        protected String getNodeName() {
            // Group files use "transactionGroup" as their node name, unlike the Transaction
            // manager, which keeps the default.
            return "transactionGroup";
        }

    };

    private static TransactionGroup fromDataNode(String filePath, DataNode dataNode) {
        return new TransactionGroup(filePath, dataNode);
    }

    private final TransactionGroupParser parser = new TransactionGroupParser();

    private TransactionGroup(String filePath, DataNode dataNode) {
        super(manager, filePath, dataNode);
        parser.parse(dataNode);
    }
}
