<!DOCTYPE html>
<html>
<head><title>Maintenance mode: search indexes</title></head>
<body>
<h1>Search indexes</h1>
<#list messages as m><p class="error">${m.message}</p></#list>
<#if result??>
<p>Status: ${result.status}<#if result.errorMessage??> (${result.errorMessage})</#if></p>
</#if>
<form method="post"><button type="submit">Create the indexes</button></form>
</body>
</html>
