<!DOCTYPE html>
<html>
<head>
<title>Maintenance mode: done</title>
<meta http-equiv="refresh" content="2">
</head>
<body>
<h1>Configuration complete</h1>
<p>The application is starting. This page reloads until it is ready.</p>
</body>
</html>
