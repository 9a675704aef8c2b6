// echo logs a value with its line; the debugger statement is a breakpoint
var order = {no: 'SO-1', qty: 2};
echo(order);
debugger;
order.qty * 10
