/*
 * Stand-in for xmlwise.Plist, which no registry serves: objectFromXml only, handing the parsing
 * on to dd-plist and returning the plain Java types that the app casts to.
 */
package xmlwise;

import com.dd.plist.NSArray;
import com.dd.plist.NSDictionary;
import com.dd.plist.NSNumber;
import com.dd.plist.NSObject;
import com.dd.plist.PropertyListParser;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

public final class Plist {
    private Plist() {}

    public static Object objectFromXml(String xml) throws Exception {
        return convert(PropertyListParser.parse(xml.getBytes(StandardCharsets.UTF_8)));
    }

    private static Object convert(NSObject object) {
        if (object instanceof NSDictionary) {
            HashMap<String, Object> map = new HashMap<String, Object>();
            for (Map.Entry<String, NSObject> entry : ((NSDictionary) object).entrySet())
                map.put(entry.getKey(), convert(entry.getValue()));
            return map;
        }
        if (object instanceof NSArray) {
            ArrayList<Object> list = new ArrayList<Object>();
            for (NSObject item : ((NSArray) object).getArray())
                list.add(convert(item));
            return list;
        }
        if (object instanceof NSNumber) {
            NSNumber number = (NSNumber) object;
            if (number.isBoolean()) return number.boolValue();
            if (number.isInteger()) return number.intValue();
            return number.doubleValue();
        }
        return object.toJavaObject();
    }
}
