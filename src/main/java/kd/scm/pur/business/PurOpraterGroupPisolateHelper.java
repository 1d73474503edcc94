/*
 * Decides whether operator-group isolation applies to a set of organizations by reading each
 * organization's app parameter "foperatorgroupisolate". When the caller passes no organizations,
 * isPisolate falls back to the organizations the user has permission for. getHasPermissionOrgs
 * caches that list in a shared app cache under a key built from user, form and view type. On a
 * cache hit the list goes through changeToLongList to normalize its elements. Any missing data or
 * load failure resolves to "not isolated".
 */
package kd.scm.pur.business;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import kd.bos.entity.cache.AppCache;
import kd.bos.entity.cache.IAppCache;
import kd.bos.entity.param.AppParam;
import kd.bos.form.IFormView;
import kd.bos.servicehelper.org.OrgViewServiceHelper;
import kd.bos.servicehelper.parameter.SystemParamServiceHelper;
import kd.scm.pur.common.util.CommonUtils;

/**
 * 操作员组隔离辅助类
 */
public class PurOpraterGroupPisolateHelper {
    /**
     * App cache shared by every call of this class; each entry holds one user's permitted
     * organization ids for one form and view type.
     */
    private static IAppCache cache = AppCache.get("pur_operatorPisolate");

    /**
     * 空实现，不做任何处理
     */
    public static void hideEditUIOperatorFiled(IFormView view, Long  orgid, String deptKey, String operatorgroupKey,
        String operatorKey, String oldOperatorKey) {

    }
    

    /**
     * 根据业务数据的组织来判断操作员组是否隔离，任一组织隔离即返回true
     */
    public static boolean isPisolate(List<Long> orgs, String entityId, String viewType, Long userId, String appId) {
       // A null or empty list triggers the permission fallback; if that is also empty there is
       // nothing to check, so the answer is false.
       if(orgs == null || orgs.isEmpty()) {
          orgs = getHasPermissionOrgs(entityId, viewType, userId);
          if(orgs == null || orgs.isEmpty()) {
              return false;
          }
       }
       
       AppParam appParamer = new AppParam(appId, viewType, null, 0L);
       //取不到默认不隔离
       Map<String, Map<String, Object>> appParams = null;
       try {
          // Any exception while loading parameters is swallowed and treated as not isolated.
          appParams = SystemParamServiceHelper.loadBatchAppParameterByOrgFromCache(appParamer, orgs);
       }catch(Exception ex) {
           return false;
       }
       
       if(appParams == null || appParams.isEmpty()) {
          return false;
       }
       
       // Parameters are keyed by the organization id as a string, so org 100 is looked up as
       // "100"; organizations with no parameter map are skipped.
       for(Long orgId : orgs) {
           Map<String, Object> appParam = appParams.get(String.valueOf(orgId));
           if(appParam == null)
               continue;
           
           Object operatorGroupIsolate = appParam.get("foperatorgroupisolate");
           // Only a Boolean true counts, so a null value or a non-Boolean value such as the string
           // "true" leaves the organization not isolated.
           if(operatorGroupIsolate instanceof Boolean && (Boolean)operatorGroupIsolate) {
               return true;
           }
       }
       return false;
    }
    
    /**
     * 查询有权限的组织
     */
    private static List<Long> getHasPermissionOrgs(String formId, String orgViewType, Long userId){
        List<Long> orgs = new ArrayList<Long>();
        // 获取缓存
        Object temp = cache.get("permissionOrgs_" + userId + "_" + formId + "_" + orgViewType, List.class);

        // A cached list may come back with Integer or Long elements, so it is rebuilt as a List of
        // Long.
        if (temp instanceof List) {
            orgs = changeToLongList(temp);
        } else {
            List<Map<String, String>> hasPermissionOrgs = OrgViewServiceHelper.getAllPermissionOrgs(formId, orgViewType);
            // An empty result is returned without being cached, so the next call queries the
            // organization service again.
            if (CommonUtils.isNull(hasPermissionOrgs)) {
                return orgs;
            }

            for (Map<String, String> tempOrg : hasPermissionOrgs) {
                // Each organization map must carry a numeric "id"; Long.valueOf throws
                // NumberFormatException on a missing or non-numeric value.
                Long tempOrgId = Long.valueOf(tempOrg.get("id"));
                orgs.add(tempOrgId);
            }
            // 放入缓存
            cache.put("permissionOrgs_" + userId + "_" + formId + "_" + orgViewType, orgs, 3600);
        }
        return orgs;
    }
    
    /**
     * 类型转换
     */
    @SuppressWarnings("unchecked")
    private static List<Long> changeToLongList(Object temp) {
        List<Long> list = new ArrayList<Long>();
        List<Object> changeList = (List<Object>) temp;
        for (Object o : changeList) {
            // Elements that are neither Integer nor Long are dropped silently.
            if (o instanceof Integer) {
                list.add(Long.valueOf((Integer) o));
            } else if (o instanceof Long) {
                list.add((Long)o);
            }
        }
        return list;
    }
}
