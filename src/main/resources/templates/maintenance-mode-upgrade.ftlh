<!DOCTYPE html>
<html>
<head>
<title>Maintenance mode: database upgrade</title>
<#if !failure && maintenanceModeDatabaseUpgradeFuture??><meta http-equiv="refresh" content="2"></#if>
</head>
<body>
<h1>Database upgrade</h1>
<#list messages as m><p class="error">${m.message}</p></#list>
<#if failure>
<p>The database upgrade failed.</p>
<#elseif maintenanceModeDatabaseUpgradeFuture??>
<p>The database upgrade is running. This page reloads until it has finished.</p>
<#else>
<p>The database schema is out of date.</p>
<form method="post"><button type="submit">Upgrade the database</button></form>
</#if>
</body>
</html>
