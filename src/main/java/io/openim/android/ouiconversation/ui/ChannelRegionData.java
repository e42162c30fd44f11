/*
 * Holds a fixed, insertion-ordered table of provinces mapped to their city lists, filled once in
 * the static initializer through put. provinces puts a "全国" entry ahead of the map keys. cities
 * returns an empty list for null, empty or "全国", and otherwise returns a "全省" entry followed by
 * that province's cities. containsProvince and all read the same map.
 */
package io.openim.android.ouiconversation.ui;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/** Static province/city lists for channel region selection. */
final class ChannelRegionData {

    /**
     * LinkedHashMap keeps the order of the put calls, so provinces lists the four municipalities
     * first and Taiwan last.
     */
    private static final LinkedHashMap<String, List<String>> REGION_MAP =
            new LinkedHashMap<>();

    static {
        put("北京", "北京市");
        put("上海", "上海市");
        put("天津", "天津市");
        put("重庆", "重庆市");
        put("广东省", "广州市", "深圳市", "佛山市", "东莞市", "中山市", "珠海市",
                "惠州市", "汕头市", "江门市", "湛江市", "茂名市", "肇庆市", "揭阳市");
        put("江苏省", "南京市", "苏州市", "无锡市", "常州市", "南通市", "徐州市",
                "扬州市", "盐城市", "镇江市", "泰州市");
        put("浙江省", "杭州市", "宁波市", "温州市", "嘉兴市", "绍兴市", "金华市",
                "台州市", "湖州市", "舟山市");
        put("山东省", "济南市", "青岛市", "烟台市", "潍坊市", "临沂市", "济宁市",
                "淄博市", "威海市", "泰安市");
        put("河南省", "郑州市", "洛阳市", "南阳市", "新乡市", "许昌市", "周口市",
                "商丘市", "驻马店市", "开封市");
        put("河北省", "石家庄市", "唐山市", "保定市", "廊坊市", "邯郸市", "沧州市",
                "秦皇岛市", "衡水市");
        put("湖北省", "武汉市", "宜昌市", "襄阳市", "荆州市", "黄石市", "十堰市", "孝感市");
        put("湖南省", "长沙市", "株洲市", "湘潭市", "衡阳市", "岳阳市", "常德市", "郴州市", "永州市");
        put("福建省", "福州市", "厦门市", "泉州市", "漳州市", "莆田市", "宁德市", "龙岩市");
        put("四川省", "成都市", "绵阳市", "德阳市", "宜宾市", "南充市", "泸州市", "乐山市", "达州市");
        put("安徽省", "合肥市", "芜湖市", "蚌埠市", "阜阳市", "安庆市", "马鞍山市", "滁州市");
        put("江西省", "南昌市", "赣州市", "九江市", "上饶市", "宜春市", "吉安市", "景德镇市");
        put("辽宁省", "沈阳市", "大连市", "鞍山市", "营口市", "盘锦市", "锦州市", "丹东市");
        put("陕西省", "西安市", "咸阳市", "宝鸡市", "渭南市", "榆林市", "汉中市", "延安市");
        put("山西省", "太原市", "晋中市", "大同市", "运城市", "临汾市", "长治市");
        put("云南省", "昆明市", "曲靖市", "大理市", "玉溪市", "红河州", "楚雄州", "丽江市");
        put("广西壮族自治区", "南宁市", "柳州市", "桂林市", "北海市", "玉林市", "贵港市", "百色市");
        put("贵州省", "贵阳市", "遵义市", "毕节市", "六盘水市", "安顺市");
        put("吉林省", "长春市", "吉林市", "延边州", "四平市", "通化市");
        put("黑龙江省", "哈尔滨市", "齐齐哈尔市", "大庆市", "牡丹江市", "佳木斯市");
        put("海南省", "海口市", "三亚市", "儋州市", "琼海市", "文昌市");
        put("内蒙古自治区", "呼和浩特市", "包头市", "鄂尔多斯市", "赤峰市", "通辽市");
        put("甘肃省", "兰州市", "天水市", "酒泉市", "庆阳市", "白银市");
        put("新疆维吾尔自治区", "乌鲁木齐市", "喀什地区", "伊犁州", "昌吉州", "阿克苏地区");
        put("宁夏回族自治区", "银川市", "吴忠市", "石嘴山市", "中卫市");
        put("青海省", "西宁市", "海东市", "海西州", "海南州");
        put("西藏自治区", "拉萨市", "日喀则市", "林芝市", "山南市");
        put("香港特别行政区", "香港岛", "九龙", "新界");
        put("澳门特别行政区", "澳门半岛", "氹仔", "路环");
        put("台湾省", "台北市", "新北市", "台中市", "高雄市", "台南市");
    }

    private ChannelRegionData() {
    }

    /**
     * Arrays.asList wraps the varargs array in a fixed-size list, so cities cannot be added or
     * removed through all(). A repeated province key would replace the earlier list.
     */
    private static void put(String province, String... cities) {
        REGION_MAP.put(province, Arrays.asList(cities));
    }

    /**
     * Builds a new list on each call, so callers may change it freely; it starts "全国", "北京", "上海",
     * and so on.
     */
    static List<String> provinces() {
        ArrayList<String> provinces = new ArrayList<>();
        provinces.add("全国");
        provinces.addAll(REGION_MAP.keySet());
        return provinces;
    }

    static List<String> cities(String province) {
        ArrayList<String> cities = new ArrayList<>();
        // A nationwide or blank choice has no city level, so the result is empty rather than
        // holding only "全省".
        if (province == null || province.length() == 0 || "全国".equals(province)) {
            return cities;
        }
        // An unknown province still gets the single "全省" entry, because the lookup below adds
        // cities only when the key exists; for example, cities("北京") gives ["全省", "北京市"].
        cities.add("全省");
        List<String> values = REGION_MAP.get(province);
        if (values != null) {
            cities.addAll(values);
        }
        return cities;
    }

    /**
     * Returns false for "全国", which provinces lists but the map never holds.
     */
    static boolean containsProvince(String province) {
        return REGION_MAP.containsKey(province);
    }

    /**
     * Hands out the backing map itself, so any change made through it also changes what provinces
     * and cities return.
     */
    static Map<String, List<String>> all() {
        return REGION_MAP;
    }
}
