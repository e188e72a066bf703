<#import "/spring.ftl" as spring/>
<!DOCTYPE html>
<html>
<head>
<meta charset="UTF-8">
<title>${message}</title>
</head>
<body>
<p class="message">${message}</p>
<#if !(hideLogoutButton!false)>
<p><a href="${deviceUri}/logout"><@spring.message "device.web.logout"/></a></p>
</#if>
</body>
</html>
