/*
 * Builds the XML for a transaction group: a root node holding one group node with four integer
 * settings, written under the element names that TransactionGroupParser defines so that it can
 * read them back. The constructor fixes all four values, and generate only serializes them, so
 * each call returns the same string.
 */
package com.mc.api.scheduler.codegen;

import com.mc.afsclient.AFSDirectory;
import com.mc.api.common.codegen.GeneratorBase;
import com.mc.api.common.codegen.exception.GeneratorException;
import com.mc.common.DataNode;

public class TransactionGroupGenerator extends GeneratorBase {

    private final int setThreshold;
    private final int threshold;
    private final int trackPerf;
    protected final int groupType;

    public TransactionGroupGenerator(AFSDirectory folder, String fileName, int groupType, int setThreshold,
            int threshold, int trackPerf) {
        // The name is passed twice, once as given and once with ".xml" appended, e.g. "group1" and
        // "group1.xml".
        super(folder, fileName, fileName + ".xml");
        this.groupType = groupType;
        this.setThreshold = setThreshold;
        this.threshold = threshold;
        this.trackPerf = trackPerf;
    }

    @Override
    public String generate() throws GeneratorException {
        DataNode rootNode = new DataNode(TransactionGroupParser.ROOT_NODE);
        DataNode transactionGroupNode = new DataNode(TransactionGroupParser.TRANSACTION_GROUP_NODE);

        transactionGroupNode.putInt(TransactionGroupParser.TRANSACTION_GROUP_TYPE, groupType);
        transactionGroupNode.putInt(TransactionGroupParser.TRANSACTION_GROUP_SET_THRESHOLD, setThreshold);
        transactionGroupNode.putInt(TransactionGroupParser.TRANSACTION_GROUP_THRESHOLD, threshold);
        transactionGroupNode.putInt(TransactionGroupParser.TRANSACTION_GROUP_TRACK_PERFORFORMANCE, trackPerf);

        // The group node must be attached before toXML, or the output would hold only an empty
        // root.
        rootNode.addChild(transactionGroupNode);

        String str = rootNode.toXML();
        return str;
    }
}
