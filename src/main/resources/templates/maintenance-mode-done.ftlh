<!DOCTYPE html>
<html>
<head>
<title>Maintenance mode: done</title>
<#if !failure><meta http-equiv="refresh" content="2"></#if>
</head>
<body>
<h1>Configuration complete</h1>
<#list messages as m><p class="error">${m.message}</p></#list>
<#if failure>
<p>The application did not start. Reload this page to try again.</p>
<#else>
<p>The application is starting. This page reloads until it is ready.</p>
</#if>
</body>
</html>
