// Stand-in for the vendor's jp.co.fujixerox.xcp.smartcardservice type AuthCardService, which no package registry serves.
// It holds only the members this project calls.

package jp.co.fujixerox.xcp.smartcardservice;

public interface AuthCardService extends jp.co.fujixerox.xcp.smartcardservice.SmartCardService
{
}
