/*
 * Groups history-event constants into fixed business-scenario ids under Value and field keys under
 * Field; members of these nested interfaces are implicitly public static final.
 */
package kd.hdtc.hrcc.business.common.constants;

public interface AppHisEventConstants {

    interface Value {

        /**
         * 人员动态管理业务场景id-关联历史事务-动作应用实体id
         */
        Long PERSON_EVENT_ID = 1304938063805410304L;
        /**
         * 干部动态管理业务场景id-关联历史事务-动作应用实体id
         */
        Long CADRE_EVENT_ID = 1813302711672710144L;
    }


    interface Field {
        /**
         * 动作应用
         */
        String ACTION_APP = "actionapp";

        /**
         * 实体类型
         */
        String EVENT_ENTITY = "evententity";
    }
}
