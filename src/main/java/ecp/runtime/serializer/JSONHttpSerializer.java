/*
 * Implements HttpSerializer with fastjson. deSerizlize picks a decoder from the request's transfer
 * format: either plain request parameters or one base64-encoded gzip string holding key=value
 * pairs. Both decoders walk the target method's parameter types and fill RequestParameterMap,
 * RequestProxy and TermParameter directly from the context. Every other parameter is matched in
 * order to a client key, taken from the parameter sequence or from p0, p1, and so on. Each value
 * is converted by branching on the type's toString form. serizlize passes streams, files and
 * non-empty strings through and writes everything else as JSON.
 */
package ecp.runtime.serializer;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.parser.Feature;
import com.alibaba.fastjson.parser.ParserConfig;
import com.alibaba.fastjson.serializer.SerializerFeature;
import com.alibaba.fastjson.util.TypeUtils;

import ecp.runtime.collection.RequestParameterMap;
import ecp.runtime.collection.RequestParameterMapWrapper;
import ecp.runtime.context.RequestContext;
import ecp.runtime.context.RequestProxy;
import ecp.runtime.context.TermParameter;
import ecp.runtime.internal.HttpSerializer;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.InputStream;
import java.lang.reflect.Type;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.zip.GZIPInputStream;

import javax.servlet.http.HttpServletRequest;

import org.apache.commons.codec.binary.Base64InputStream;
import org.apache.commons.io.IOUtils;

/**
 * JSON序列化实现
 */
public class JSONHttpSerializer implements HttpSerializer {
    private static final String TEXT_HTML = "text/html";
    private static final String TEXT_JSON = "text/json";

    @Override
    public Object serizlize(RequestContext request) {
        Object o = request.getReturnValue();
        // 返回值为InputStream,File,String 三种文件类型，直接返回对象
        if (o instanceof InputStream || o instanceof File
                || (o instanceof String) && o != null
                && o.toString().length() > 0) {
            // Reached for any InputStream or File, and for any String of length one or more, so a
            // whitespace-only string is passed through unchanged.
            return o;
        } else if (o == null || o.toString().trim().length() == 0) {
            // null, an empty String, or an object whose toString is blank becomes an empty JSON
            // object.
            return "{}";
        }
        SerializerFeature[] features = {
            SerializerFeature.WriteMapNullValue,    // 是否输出值为null的字段,默认为false
            SerializerFeature.WriteNullListAsEmpty, // 将Collection类型字段的字段空值输出为[]
            SerializerFeature.WriteNullNumberAsZero,// 将数值类型字段的空值输出为0
            SerializerFeature.WriteNullBooleanAsFalse,// 将Boolean类型字段的空值输出为false
            SerializerFeature.WriteNullStringAsEmpty // 将字符串类型字段的空值输出为空字符串 
        };
        // Dates use the year-month-day hour:minute:second.millis pattern, and null fields are
        // written with the empty defaults listed above instead of being dropped.
        return JSON.toJSONStringWithDateFormat(o, "yyyy-MM-dd HH:mm:ss.SSS",features);
    }

    @Override
    public Object[] deSerizlize(RequestContext request, Type[] args) {
        // A null transfer format or "json" in any case uses the plain-parameter decoder and "gzip"
        // the compressed one; any other format yields null instead of an argument array.
        if (request.getTransformat() != null
                && !request.getTransformat().equalsIgnoreCase("json")) {
            if (request.getTransformat().equalsIgnoreCase("gzip")) {
                return deSerizlizeGzip(request, args);
            } else {
                return null;
            }
        }
        return deSerizlizeJson(request, args);
    }


    /**
     * Unlike deSerizlizeJson this does not run checkParamter. Any exception inside, including a
     * missing gzipString or an unparsable primitive, surfaces as a RuntimeException carrying the
     * cause's text.
     */
    public Object[] deSerizlizeGzip(RequestContext request, Type[] args) {
        Object[] parameters = new Object[args.length];
        String[] parameterSeq = request.getParamterSeqArray();
        Map<String, String> paramMap = new HashMap<String, String>();
        boolean hasParameterSeq = parameterSeq.length > 0;
        HttpServletRequest r = request.getHttpServletRequest();
        String gzipstr = r.getParameter("gzipString");

        try {
            // The parameter text is base64-decoded, then gunzipped and read as UTF-8.
            InputStream bais = new ByteArrayInputStream(gzipstr.getBytes());
            Base64InputStream b64io = new Base64InputStream(bais);
            GZIPInputStream gin = new GZIPInputStream(b64io);
            String str = IOUtils.toString(gin, "UTF-8");
            gin.close();
            // Pairs split on & and on the first =, so values may contain = but not &. No
            // URL-decoding is applied, pairs without = are dropped, and a repeated key keeps its
            // last value; p0=a=b&p1=2 gives p0 as a=b and p1 as 2.
            String[] params = str.split("&");
            for (String pa : params) {
                if (pa.indexOf("=") != -1) {
                    paramMap.put(pa.substring(0, pa.indexOf("=")),
                            pa.substring((pa.indexOf("=")) + 1, pa.length()));
                }
            }
            // i walks the method's parameters and j only the client-supplied ones; for
            // (RequestProxy, String, int) the String reads p0 and the int reads p1.
            for (int i = 0, j = 0; i < args.length; i++) {
                if (args[i] == RequestParameterMap.class) {
                    // Wraps the raw servlet parameter map, not the decoded gzip pairs.
                    parameters[i] = new RequestParameterMapWrapper(
                            request.getHttpServletRequest().getParameterMap(),
                            request.getRequestProxy(), request
                                    .getTermParameter());
                    // 不占用参数下标
                } else if (args[i] == RequestProxy.class) {
                    parameters[i] = request.getRequestProxy();
                } else if (args[i] == TermParameter.class) {
                    parameters[i] = request.getTermParameter();
                } else {
                    // 是否定义了参数的位置顺序，如有则用该顺序列表，否则按p0,p1,p2...的顺序
                    String key = (hasParameterSeq ? parameterSeq[j] : "p" + j)
                            .trim();
                    String value = paramMap.get(key);

                    // Class.toString gives "class x.Y" for classes and arrays, "interface x.Y" for
                    // interfaces and the bare name for primitives; a parameterized type gives a
                    // form such as java.util.List<x.Y>.
                    if (args[i].toString().indexOf("class") == 0) {
                        // A non-String class whose value looks like a non-empty JSON object is
                        // parsed by fastjson; "{}" falls through to the cast branch.
                        if (value != null
                                && !args[i].toString().endsWith(
                                        "java.lang.String")
                                && value.startsWith("{")
                                && !value.equals("{}")) {
                            parameters[i] = toObject(args[i].toString(), value);
                        } else {
                            if (value != null && !value.equals("")) {
                                // One leading and one trailing double quote are removed, so a
                                // value written as "42" with quotes becomes 42 before casting.
                                if (value.startsWith("\"")) {
                                    value = value.substring(1);
                                }

                                if (value.endsWith("\"")) {
                                    value = value.substring(0,
                                            value.lastIndexOf("\""));
                                }
                                // fastjson's TypeUtils.cast converts the string to the declared
                                // class using the global parser config.
                                parameters[i] = TypeUtils.cast(value, args[i], ParserConfig.getGlobalInstance());
                            } else {
                                parameters[i] = null; // 某些类型的属性可能需要是null
                            }
                        }

                    } else if (args[i].toString().indexOf("java.util.List") == 0) {
                        // The element class is taken between the first < and the last >, with
                        // nested type arguments cut off:
                        // java.util.List<java.util.Map<java.lang.String, java.lang.Object>> loads
                        // java.util.Map.
                        String listClass = args[i].toString();
                        try {
                            parameters[i] = parseList(value,
                                    Class.forName(listClass.substring(
                                            listClass.indexOf("<") + 1,
                                            listClass.lastIndexOf(">")).replaceFirst("<.*", "")));
                        } catch (ClassNotFoundException e) {

                            // An unknown element class is only printed, and the argument stays
                            // null.
                            e.printStackTrace();
                        }
                    } else {
                        // Primitives land here, and so do interfaces and other non-List
                        // parameterized types, which match no branch and get null.
                        Object param = null;
                        String argType = args[i].toString();
                        // Here a missing key leaves value null, and the numeric wrapper parses
                        // throw on it, while boolean gives false; the JSON path defaults to zero
                        // instead.
                        if (argType.equals("double")) {
                            param = Double.valueOf(value);
                        } else if (argType.equals("float")) {
                            param = Float.valueOf(value);
                        } else if (argType.equals("byte")) {
                            param = Byte.valueOf(value);
                        } else if (argType.equals("short")) {
                            param = Short.valueOf(value);
                        } else if (argType.equals("int")) {
                            param = Integer.valueOf(value);
                        } else if (argType.equals("long")) {
                            param = Long.valueOf(value);
                        } else if (argType.equals("char")) {
                            param = value.charAt(0);
                        } else if (argType.equals("boolean")) {
                            param = Boolean.valueOf(value);

                        }
                        parameters[i] = param;

                    }
                    // j advances only for client-supplied parameters, never for the context types
                    // above.
                    j++;
                }
            }

            return parameters;
        } catch (Exception sz) {
            throw new RuntimeException(sz.toString() + ":" + sz.getMessage());
        }
    }

    /**
     * Reads each value with getParameter, so only the first value of a repeated key is used.
     */
    public Object[] deSerizlizeJson(RequestContext request, Type[] args) {
        Object[] parameters = new Object[args.length];
        String[] parameterSeq = request.getParamterSeqArray();
        boolean hasParameterSeq = parameterSeq.length > 0;
        // 检查参数——如果定义的参数与流程的个数不一致，则出错
        if (hasParameterSeq) {
            // The count check runs only when a sequence is given; with the p0, p1 keys it is
            // skipped.
            checkParamter(args, parameterSeq);
        }

        HttpServletRequest r = request.getHttpServletRequest();
        // RO方法的参数(调用的服务上的方法形参)和发出请求的请求参数不一定一致，所以参数下标单独标记
        for (int i = 0, j = 0; i < args.length; i++) {

            if (args[i] == RequestParameterMap.class) {
                parameters[i] = new RequestParameterMapWrapper(
                        request.getHttpServletRequest().getParameterMap(),
                        request.getRequestProxy(), request.getTermParameter());
                // 不占用参数下标
            } else if (args[i] == RequestProxy.class) {
                parameters[i] = request.getRequestProxy();
            } else if (args[i] == TermParameter.class) {
                parameters[i] = request.getTermParameter();
            } else {
                // 是否定义了参数的位置顺序，如有则用该顺序列表，否则按p0,p1,p2...的顺序
                String key = (hasParameterSeq ? parameterSeq[j] : "p" + j).trim();
                // value is null when the key is absent from the request.
                String value = r.getParameter(key);

                // Integer and String are handled first, so an empty or missing value leaves null
                // and a String that starts with { stays text instead of being parsed.
                if (args[i].toString().equals("class java.lang.Integer")) {
                    if (value != null && !value.equals("")) {

                        if (value.startsWith("\"")) {
                            value = value.substring(1);
                        }

                        if (value.endsWith("\"")) {
                            value = value.substring(0,
                                    value.lastIndexOf("\""));
                        }
                        // A non-numeric value throws NumberFormatException out to the caller.
                        parameters[i] = Integer.valueOf(value);

                    }
                } else if (args[i].toString().equals("class java.lang.String")) {
                    if (value != null && !value.equals("")) {

                        if (value.startsWith("\"")) {
                            value = value.substring(1);
                        }

                        if (value.endsWith("\"")) {
                            value = value.substring(0,
                                    value.lastIndexOf("\""));
                        }

                        parameters[i] = value;

                    }
                } else if (args[i].toString().indexOf("class") == 0) {
                    // Same split as the gzip path, except that String was already handled above.
                    if (value != null && value.startsWith("{")
                            && !value.equals("{}")) {
                        parameters[i] = toObject(args[i].toString(), value);
                    } else {
                        if (value != null && !value.equals("")) {
                            if (value.startsWith("\"")) {
                                value = value.substring(1);
                            }

                            if (value.endsWith("\"")) {
                                value = value.substring(0,
                                        value.lastIndexOf("\""));
                            }
                            parameters[i] = TypeUtils.cast(value, args[i], ParserConfig.getGlobalInstance());
                        } else {
                            parameters[i] = null; // 某些类型的属性可能需要是null
                        }
                    }

                } else if (args[i].toString().indexOf("java.util.List") == 0) {
                    String listClass = args[i].toString();
                    try {
                        parameters[i] = parseList(value,
                                Class.forName(listClass.substring(
                                        listClass.indexOf("<") + 1,
                                        listClass.lastIndexOf(">")).replaceFirst("<.*", "")));
                    } catch (ClassNotFoundException e) {

                        e.printStackTrace();
                    }
                } else {
                    Object param = null;
                    String argType = args[i].toString();
                    if (argType.equals("double")) {
                        // Missing primitive values default to zero; an empty string still throws
                        // NumberFormatException.
                        param = value != null ? Double.valueOf(value) : 0d;
                    } else if (argType.equals("float")) {
                        param = value != null ? Float.valueOf(value) : 0f;
                    } else if (argType.equals("byte")) {
                        param = value != null ? Byte.valueOf(value) : (byte) 0;
                    } else if (argType.equals("short")) {
                        param = value != null ? Short.valueOf(value) : (short) 0;
                    } else if (argType.equals("int")) {
                        if (value != null) {
                            param = Integer.valueOf(value);
                        } else {
                            param = 0;
                        }
                    } else if (argType.equals("long")) {
                        param = value != null ? Long.valueOf(value) : 0L;
                    } else if (argType.equals("char")) {
                        // char needs a non-empty value; when the value is missing or empty, charAt
                        // throws.
                        param = value.charAt(0);
                    } else if (argType.equals("boolean")) {
                        // Boolean.valueOf is true only for "true" ignoring case, so a missing
                        // value gives false.
                        param = Boolean.valueOf(value);

                    }
                    parameters[i] = param;

                }
                j++;

            }
        }

        return parameters;
    }

    @SuppressWarnings({ "rawtypes", "unchecked", "unused" })
	public List<?> parseList(String jsonStr, Class<?> cls) {
        if (jsonStr != null && !"".equals(jsonStr)) {
            return JSONArray.parseArray(jsonStr, cls);
        }
        return null;
    }

    private Object toObject(String className, String value) {
        if (value == null || value.length() == 0)
            return null;
        // className is a Type toString such as "class x.Y", and its second token is loaded; other
        // forms such as "interface x.Y" return null.
        String[] classMap = className.split(" ");
        if (classMap != null && classMap.length >= 2
                && classMap[0].equalsIgnoreCase("class")) {
            Class<?> targetClass;
            try {
                targetClass = Class.forName(classMap[1]);
            } catch (ClassNotFoundException e) {
                e.printStackTrace();
                // If the class cannot be loaded, the value is still parsed, into a generic JSON
                // object map.
                return JSON.parseObject(value, Feature.DisableSpecialKeyDetect);
            }
            return JSON.parseObject(value, targetClass,
                    Feature.DisableSpecialKeyDetect);
        }
        return null;
    }

    /**
     * 校验客户端与服务端的参数个数是否一致
     */
    private void checkParamter(Type[] args, String[] parameterSeq) {
        // Server parameters may equal the client keys in number, or exceed them by one or two when
        // at least one is a context type. With 3 parameters and 2 keys, the check passes only if
        // one parameter is RequestParameterMap, RequestProxy or TermParameter; 2 parameters and 3
        // keys fail.
        int subValue = args.length - parameterSeq.length;
        if (subValue == 0 || subValue == 1 || subValue == 2) {
            if (subValue == 1 || subValue == 2) {
                boolean flag = false;
                for (int i = 0; i < args.length; i++) {
                    if (args[i] == RequestParameterMap.class
                            || args[i] == RequestProxy.class
                            || args[i] == TermParameter.class) {
                        flag = true;
                        break;
                    }
                }
                if (!flag)
                    throw new RuntimeException(
                            "服务端RO参数比客户端参数多1个，但找不到RequestParameterMap参数");
            }
        } else {
            throw new RuntimeException("RO调用中，客户端定义的方法参数和服务端个数不一致，客户端参数个数:"
                    + parameterSeq.length + ",服务端参数个数:" + args.length);
        }
    }

    @Override
    public String getResponseContentType(RequestContext request) {
        // text/html when isReturnValueSampleObject is true, text/json otherwise.
        if (request.isReturnValueSampleObject())
            return TEXT_HTML;
        return TEXT_JSON;
    }

}
