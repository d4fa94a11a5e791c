/*
 * Collects named byte arrays in insertion order; SourceMessage creates one lazily and adds entries
 * through the package-private addEabInfo, while callers read them back through the public list.
 */
package com.zallador.ada.reptor.source;

import java.util.ArrayList;

public class SourceEabMessage {

    public class EabInfo {
        public String name;
        public byte[] data;
    };

    public ArrayList<EabInfo> eabArrayList = new ArrayList<EabInfo>();

    void addEabInfo(String name, byte[] data) {
        EabInfo eabInfo = new EabInfo();
        eabInfo.name = name;
        eabInfo.data = data;
        eabArrayList.add(eabInfo);

    };

    public int getSize() { return eabArrayList.size(); };
    public ArrayList<EabInfo> getArrayList() { return eabArrayList; };

}
