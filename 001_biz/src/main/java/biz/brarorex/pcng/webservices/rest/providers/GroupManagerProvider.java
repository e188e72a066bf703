/*
 * Hands AbstractBeanBinder the GroupManager type with the bean name "groupManager".
 */
package biz.brarorex.pcng.webservices.rest.providers;

import biz.brarorex.pcng.service.GroupManager;

public class GroupManagerProvider extends AbstractBeanBinder<GroupManager> {

    public GroupManagerProvider() {
        super(GroupManager.class, "groupManager");
    }
}
